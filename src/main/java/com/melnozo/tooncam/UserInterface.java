/*
 * Provides static helpers that show a panel drawn into the activity's own layout, an AlertDialog
 * with Ok and an optional Cancel, a list dialog, and a centred toast. All the dialog helpers store
 * their listener and result code in shared static fields that the click handlers read when
 * clicked. As a result, each call replaces the values of any earlier dialog that is still open,
 * and a click on that older dialog reports to the newest listener and code.
 */
package com.melnozo.tooncam;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

public class UserInterface {
  /**
   * Of the type constants, only DLG_TYPE_CONFIRM changes behaviour here, by adding Cancel in
   * DialogBox; the value is otherwise only stored.
   */
  public static final int DLG_TYPE_NOTICE = 1;
  public static final int DLG_TYPE_CONFIRM = 2;
  public static final int DLG_TYPE_ERROR = 3;
  public static final int DLG_TYPE_TERMINATE = 10;

  public static final int DLG_RESULT_OK = 1;
  public static final int DLG_RESULT_CANCEL = 0;

  /**
   * Receives the caller's result code and either an OK/CANCEL value or, for list dialogs, the
   * index of the chosen item.
   */
  public interface ResultListener {
    public void onUserInterfaceResult(int resultCode, int result);
  }

  /**
   * Holds the last AlertDialog created, so that ListDialogBox can dismiss it before showing a new
   * one.
   */
  private static AlertDialog mDialog;
  private static int mType;
  private static int mResultCode;
  private static ResultListener mListener;
  private static FrameLayout mDialogLayout;

  /**
   * Adds a centred panel to R.id.root_layout, which must be a FrameLayout. The panel is 2.5/3 of
   * the screen wide and 2/3 of that high; for 1080x1920 that gives 900x600 at left 90, top 660.
   * Its Ok button at the bottom removes the panel and reports DLG_RESULT_OK.
   */
  public static void DialogBoxEx(int type, int resultCode, Activity activity,
      String title, String message, ResultListener lis) {
    FrameLayout rootLayout = (FrameLayout) activity
        .findViewById(R.id.root_layout);

    mListener = lis;
    mResultCode = resultCode;
    mType = type;

    int screenWidth = CommonUtil.getDisplaySizeWidth(activity);
    int screenHeight = CommonUtil.getDisplaySizeHeight(activity);
    // Panel width is 5/6 of the screen width and height is 2/3 of that width, with both centred by
    // margins.
    int width = (int) ((screenWidth * 2.5f) / 3.0f);
    int height = (int) ((width * 2.0f) / 3.0f);
    int left = ((screenWidth - width) / 2);
    int top = (screenHeight - height) / 2;

    mDialogLayout = new FrameLayout(activity);

    LayoutParams layout = new LayoutParams(width, height);
    layout.setMargins(left, top, 0, 0);
    mDialogLayout.setLayoutParams(layout);
    mDialogLayout.setBackgroundResource(R.drawable.tooncam_popup_bg);

    TextView titleText = new TextView(activity);
    LayoutParams titleParams = new LayoutParams(LayoutParams.MATCH_PARENT, 140);
    // The title and message are positioned with fixed pixel offsets inside the panel: the title
    // 120 px down and 140 px high, the message 260 px down and 240 px high with 80 px side insets.
    titleParams.setMargins(0, 120, 0, 0);
    titleText.setLayoutParams(titleParams);
    titleText.setText(title);
    titleText.setTextColor(0xff242A42);
    titleText.setTextSize(40);
    titleText.setGravity(Gravity.CENTER);
    mDialogLayout.addView(titleText);

    TextView messageText = new TextView(activity);
    LayoutParams messageParams = new LayoutParams(LayoutParams.MATCH_PARENT,
        240);
    messageParams.setMargins(80, 260, 80, 0);
    messageText.setLayoutParams(messageParams);
    messageText.setText(message);
    messageText.setTextColor(0xff242A42);
    messageText.setTextSize(22);
    messageText.setGravity(Gravity.CENTER);
    mDialogLayout.addView(messageText);

    rootLayout.addView(mDialogLayout);
    
    ImageButton okButton = new ImageButton(activity);
    
    StateListDrawable okButtonState = new StateListDrawable();
    
    // Uses the normal Ok image when the button is not pressed and the "_on" image while it is
    // pressed.
    okButtonState.addState(new int[] { -android.R.attr.state_pressed },
        activity.getResources().getDrawable(R.drawable.tooncam_popup_okbtn));
    okButtonState.addState(new int[] { android.R.attr.state_pressed },
        activity.getResources().getDrawable(R.drawable.tooncam_popup_okbtn_on));
    
    okButton.setImageDrawable(okButtonState);
    okButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
        LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
    okButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // The button's parent is the panel, so this removes the whole dialog before reporting OK.
        rootLayout.removeView((View) v.getParent());
        if (mListener != null) {
          mListener.onUserInterfaceResult(mResultCode, DLG_RESULT_OK);
        }
      }
    });
    mDialogLayout.addView(okButton);
  }

  /**
   * Shows a standard AlertDialog, leaving out the title or message when it is null. Closing it
   * with Back or a touch outside calls neither button listener, so nothing is reported.
   */
  public static void DialogBox(int type, int resultCode, Activity activity,
      String title, String message, ResultListener lis) {

    mListener = lis;
    mResultCode = resultCode;
    mType = type;

    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    if (title != null) {
      builder.setTitle(title);
    }

    if (message != null) {
      builder.setMessage(message);
    }

    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        if (mListener != null) {
          mListener.onUserInterfaceResult(mResultCode, DLG_RESULT_OK);
        }
      }
    });

    // Only a confirm dialog gets a Cancel button, which reports DLG_RESULT_CANCEL.
    if (type == DLG_TYPE_CONFIRM) {
      builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          if (mListener != null) {
            mListener.onUserInterfaceResult(mResultCode, DLG_RESULT_CANCEL);
          }
        }
      });
    }

    mDialog = builder.create();
    mDialog.show();
  }

  /**
   * Shows a list of items; a tap closes it and reports the tapped index (0 for the first item) as
   * the result.
   */
  public static void ListDialogBox(String[] listItems, int resultCode,
      Activity activity, String title, ResultListener lis) {

    mListener = lis;
    mResultCode = resultCode;
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);

    if (title != null) {
      builder.setTitle(title);
    }

    builder.setItems(listItems, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {

        dialog.dismiss();
        if (mListener != null) {
          mListener.onUserInterfaceResult(mResultCode, id);
        }
      }
    });

    // Closes the previously shown dialog, if any, so that only the new list is open.
    if (mDialog != null) {
      mDialog.dismiss();
    }

    mDialog = builder.create();
    mDialog.show();
  }

  /**
   * nPeriod is passed straight to Toast.makeText as the duration, for example Toast.LENGTH_SHORT,
   * and the toast is centred on screen.
   */
  public static void Toast(Context ctx, String message, int nPeriod) {
    Toast toast = Toast.makeText(ctx, message, nPeriod);
    toast.setGravity(Gravity.CENTER, 0, 0);
    toast.show();
  }
}
