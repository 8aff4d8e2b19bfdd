/*
 * One white panel of a frame layout. It is sized and placed from the given rect and holds a
 * OneFrameView that fills it plus a centered placeholder icon. setBitmap shows the placeholder
 * only when no bitmap is given and always passes the bitmap on to the inner view. The index and
 * rect are kept so callers can tell panels apart.
 */
package com.melnozo.tooncam.cartoon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.melnozo.tooncam.CommonUtil;
import com.melnozo.tooncam.R;

public class OneFrameLayout extends FrameLayout {
    public static int BORDER_SIZE = 80;
    private OneFrameView mView;
    private Context mContext;
    private Rect mRect;
    private ImageView mNoImageView;
    private int mIndex;
    public OneFrameLayout(Context context, int index, Rect rect) {
        super(context);
        mContext = context;
        mRect = rect;
        mIndex = index;
        LayoutParams params = new LayoutParams(mRect.width(), mRect.height());
        params.setMargins(mRect.left, mRect.top, 0, 0);
        setLayoutParams(params);

        setLayoutParams(params);
        setBackgroundColor(0xffffffff);
        // The panel's left and top go to the inner view so it can report taps in the parent's
        // coordinates.
        mView = new OneFrameView(mContext, mRect.left, mRect.top);
        // The child's rect starts at 0,0 because it is placed relative to this layout, not to the
        // parent.
        mView.setLayoutParam(new Rect(0, 0, mRect.width(), mRect.height()));
        addView(mView);

        // The placeholder is a square one seventh of the display width; a 1080-pixel-wide display
        // gives 154 px.
        int noWidth = CommonUtil.getDisplaySizeWidth(context) / 7;
        mNoImageView = new ImageView(context);
        LayoutParams niParams = new LayoutParams(noWidth, noWidth);
        niParams.gravity = Gravity.CENTER;
        mNoImageView.setLayoutParams(niParams);
        mNoImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        mNoImageView.setImageResource(R.drawable.frame_nopic);
        // It is added after mView, so it draws on top of the photo.
        addView(mNoImageView);
    }
    public void setBitmap(Bitmap bitmap, boolean isFront){
        if(bitmap != null){
            mNoImageView.setVisibility(View.INVISIBLE);
        } else {
            mNoImageView.setVisibility(View.VISIBLE);
        }
        mView.setBitmap(bitmap, isFront);
    }
    public int getIndex(){
        return mIndex;
    }
    public OneFrameView getView(){
        return mView;
    }

    public Rect getRect(){
        return mRect;
    }
}
