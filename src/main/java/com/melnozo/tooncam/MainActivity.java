package com.melnozo.tooncam;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melnozo.tooncam.camera.CameraTimer;
import com.melnozo.tooncam.camera.EffectSurfaceView;
import com.melnozo.tooncam.camera.VideoModule;
import com.melnozo.tooncam.cartoon.DrawingManager;
import com.melnozo.tooncam.cartoon.OneFrameView;
import com.melnozo.tooncam.cartoon.SceneManager;
import com.melnozo.tooncam.gallery.GalleryActivity;
import com.melnozo.tooncam.widget.AddMenuWidget;
import com.melnozo.tooncam.widget.BarWidget;
import com.melnozo.tooncam.widget.BottomBarWidget;
import com.melnozo.tooncam.widget.DrawingBarWidget;
import com.melnozo.tooncam.widget.DrawingColorSelectWidget;
import com.melnozo.tooncam.widget.DrawingPencelWidget;
import com.melnozo.tooncam.widget.FilterSelectWidget;

/**
 * The main screen: the top bar of camera and page buttons, the comic page with the live camera
 * over its active frame, and the bottom bar with its popups.
 */
public class MainActivity extends Activity implements OneFrameView.OnEffectLoadEventListener,
		EffectSurfaceView.TakePictureListener, SceneManager.SeneManagerListener,
		BarWidget.ButtonClickListener, FilterSelectWidget.FilterChangeListener,
		AddMenuWidget.AddClickedListener, DrawingColorSelectWidget.ColorChangeListener,
		CameraTimer.CountListener, UserInterface.ResultListener {

	public static final int FRAME_BUTTON = 0;
	public static final int TIMER_BUTTON = 1;
	public static final int SWITCH_BUTTON = 2;
	public static final int QUALITY_BUTTON = 3;
	public static final int ORIGINAL_BUTTON = 4;
	public static final int SAVE_BUTTON = 5;

	private static final int REQUEST_FRAME = 1;
	private static final int REQUEST_MASK = 2;
	private static final int REQUEST_GALLERY = 3;
	private static final int REQUEST_BUBBLE = 4;
	private static final int REQUEST_PICK_IMAGE = 5;
	private static final int REQUEST_CROP = 6;
	private static final int RESULT_TIMER = 2001;

	private static final int BOTTOM_BAR_ID = 1;
	private static final int DRAWING_BAR_ID = 2;
	private static final int PENCEL_BAR_ID = 3;

	private static final String[] TIMER_LABELS = { "Off", "3 sec", "5 sec", "7 sec", "10 sec" };
	private static final int[] TIMER_SECONDS = { 0, 3, 5, 7, 10 };
	private static final int[] TIMER_BUTTONS = {
			R.drawable.tooncam_0timebtn, R.drawable.tooncam_3timebtn, R.drawable.tooncam_5timebtn,
			R.drawable.tooncam_7timebtn, R.drawable.tooncam_10timebtn
	};

	private SceneManager mSceneManager;
	private BottomBarWidget mBottomBar;
	private FilterSelectWidget mFilterSelectWidget;
	private AddMenuWidget mAddMenuWidget;
	private DrawingBarWidget mDrawingBar;
	private DrawingColorSelectWidget mDrawingColorSelectWidget;
	private DrawingPencelWidget mDrawingPencelWidget;
	private TextView mCountTextView;
	private ProgressBar mProgressBar;
	private Button[] mTopButtons;
	private CameraTimer mCameraTimer;
	private int mTimerIndex = 0;
	private int mCurrentEffectIndex = 0;
	private boolean mIsOriginal = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Global.ScreenWidth = CommonUtil.getDisplaySizeWidth(this);
		Global.ScreenHeight = CommonUtil.getDisplaySizeHeight(this);
		setContentView(R.layout.activity_main);

		mBottomBar = (BottomBarWidget) findViewById(R.id.bottom_layout);
		mBottomBar.setButtonClickListener(this);
		mFilterSelectWidget = (FilterSelectWidget) findViewById(R.id.filter_select_widget);
		mFilterSelectWidget.setFilterChangeListener(this);
		mAddMenuWidget = (AddMenuWidget) findViewById(R.id.add_menu_layout);
		mAddMenuWidget.setAddClickedListener(this);
		mDrawingBar = (DrawingBarWidget) findViewById(R.id.drawing_bar);
		mDrawingBar.setButtonClickListener(this);
		mDrawingColorSelectWidget = (DrawingColorSelectWidget) findViewById(R.id.drawing_color_select_widget);
		mDrawingColorSelectWidget.setDrawingColorChangeListener(this);
		mDrawingPencelWidget = (DrawingPencelWidget) findViewById(R.id.drawing_pencel_select_widget);
		mDrawingPencelWidget.initWidget(this, mDrawingBar.getNeededHeight());
		mDrawingPencelWidget.setButtonClickListener(this);
		mCountTextView = (TextView) findViewById(R.id.count_textview);
		mProgressBar = (ProgressBar) findViewById(R.id.progress_circle);
		mCameraTimer = new CameraTimer(this);

		// Popups stack up from the top of the bottom bar.
		int bottom = BottomBarWidget.HEIGHT;
		placeAboveBottom(mBottomBar, FrameLayout.LayoutParams.MATCH_PARENT, BottomBarWidget.HEIGHT, 0);
		placeAboveBottom(mAddMenuWidget, mAddMenuWidget.getNeededWidth(), mAddMenuWidget.getNeededHeight(), bottom);
		placeAboveBottom(mDrawingBar, FrameLayout.LayoutParams.MATCH_PARENT, mDrawingBar.getNeededHeight(), bottom);
		bottom += mDrawingBar.getNeededHeight();
		placeAboveBottom(mDrawingColorSelectWidget, FrameLayout.LayoutParams.MATCH_PARENT, mDrawingColorSelectWidget.getNeededHeight(), bottom);
		placeAboveBottom(mDrawingPencelWidget, FrameLayout.LayoutParams.MATCH_PARENT, mDrawingBar.getNeededHeight(), bottom);

		int topHeight = Global.ScreenWidth / 8;
		createTopBar(topHeight);
		final View mainLayout = findViewById(R.id.main_layout);
		FrameLayout.LayoutParams mainParams = (FrameLayout.LayoutParams) mainLayout.getLayoutParams();
		mainParams.topMargin = topHeight;
		mainParams.height = Global.ScreenHeight - topHeight - BottomBarWidget.HEIGHT;
		mainLayout.setLayoutParams(mainParams);

		mSceneManager = new SceneManager(this);
		mSceneManager.setFrameStatusListener(this);
		mSceneManager.getVideoModule().setTakePictureListener(this);

		// The page is built once the scene is laid out, since its size comes from the layout.
		mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				mainLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				int[] location = new int[2];
				mainLayout.getLocationOnScreen(location);
				mSceneManager.loadFrameInfo(location[1]);
				mSceneManager.setFrame(0);
			}
		});
	}

	private void placeAboveBottom(View view, int width, int height, int bottomMargin) {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.BOTTOM | Gravity.RIGHT);
		params.bottomMargin = bottomMargin;
		view.setLayoutParams(params);
	}

	private void createTopBar(int height) {
		LinearLayout topLayout = (LinearLayout) findViewById(R.id.top_layout);
		topLayout.getLayoutParams().height = height;
		int[] resID = {
				R.drawable.btn_frame, TIMER_BUTTONS[0], R.drawable.btn_rotation,
				R.drawable.highquality_btn_on, R.drawable.original_btn_off, R.drawable.btn_save
		};
		mTopButtons = new Button[resID.length];
		for (int i = 0; i < resID.length; i++) {
			mTopButtons[i] = new Button(this);
			mTopButtons[i].setBackgroundResource(resID[i]);
			mTopButtons[i].setLayoutParams(new LinearLayout.LayoutParams(0, height, 1));
			mTopButtons[i].setTag(String.valueOf(i));
			mTopButtons[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					topButtonClicked(Integer.parseInt(v.getTag().toString()));
				}
			});
			topLayout.addView(mTopButtons[i]);
		}
	}

	private void topButtonClicked(int event) {
		VideoModule videoModule = mSceneManager.getVideoModule();
		switch (event) {
		case FRAME_BUTTON: {
			Intent intent = new Intent(this, SelectAssetImageActivity.class);
			intent.putExtra(SelectAssetImageActivity.EXTRA_IMAGE_TYPE, SelectAssetImageActivity.IMAGE_TYPE_FRAME);
			startActivityForResult(intent, REQUEST_FRAME);
			break;
		}
		case TIMER_BUTTON:
			UserInterface.ListDialogBox(TIMER_LABELS, RESULT_TIMER, this, "Timer", this);
			break;
		case SWITCH_BUTTON:
			videoModule.switchCamera();
			break;
		case QUALITY_BUTTON:
			boolean isHigh = videoModule.toggleCameraPictureSize();
			mTopButtons[QUALITY_BUTTON].setBackgroundResource(isHigh ? R.drawable.highquality_btn_on : R.drawable.highquality_btn_off);
			break;
		case ORIGINAL_BUTTON:
			mIsOriginal = !mIsOriginal;
			mSceneManager.setFrameDisplayMode(!mIsOriginal);
			mTopButtons[ORIGINAL_BUTTON].setBackgroundResource(mIsOriginal ? R.drawable.original_btn_on : R.drawable.original_btn_off);
			break;
		case SAVE_BUTTON:
			if (mSceneManager.canSaved()) {
				String path = mSceneManager.saveToGallery();
				UserInterface.Toast(this, getResources().getString(R.string.photo_saved, path), Toast.LENGTH_LONG);
			} else {
				UserInterface.DialogBox(UserInterface.DLG_TYPE_NOTICE, 0, this, "Notice",
						getResources().getString(R.string.after_pickture), null);
			}
			break;
		}
	}

	public int getCurrentEffectIndex() {
		return mCurrentEffectIndex;
	}

	public void setFilterContrastDisplay() {
		OneFrameView view = mSceneManager.getActiveFrameView();
		if (view != null) {
			onActiveFrameChanged(view);
		}
	}

	/**
	 * The camera's JPEG: turned upright by `degree`; a front-camera photo is mirrored by the frame.
	 */
	public void onCaptured(byte[] jpegData, boolean isMirror, int degree) {
		Bitmap bitmap = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length);
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		mSceneManager.setActiveFrameBitmap(bitmap, false, isMirror);
	}

	@Override
	public void OnTakePicture(Bitmap bitmap, boolean isFront) {
		mSceneManager.setActiveFrameBitmap(bitmap, false, isFront);
	}

	@Override
	public void onLoadEffectStarted() {
		mProgressBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void onLoadEffectFinished() {
		mProgressBar.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onImageRemoved() {
	}

	@Override
	public void onActiveFrameChanged(OneFrameView selectedView) {
		mFilterSelectWidget.setCurrentIndex(selectedView.getCurrentEffectIndex());
		mFilterSelectWidget.setCurrentContrast(selectedView.getCurrentContrast());
	}

	@Override
	public void onSingleTap() {
		showAddMenu(false);
	}

	private void showAddMenu(boolean visible) {
		mAddMenuWidget.setVisibility(visible ? View.VISIBLE : View.GONE);
		mBottomBar.setAddMenuButtonState(visible);
	}

	private void showDrawingBars(boolean visible) {
		mDrawingBar.setVisibility(visible ? View.VISIBLE : View.GONE);
		mDrawingColorSelectWidget.setVisibility(View.GONE);
		mDrawingPencelWidget.setVisibility(View.GONE);
		mDrawingBar.setColorButtonState(false);
	}

	@Override
	public void barButtonClicked(int event, int barID) {
		if (barID == BOTTOM_BAR_ID) {
			bottomBarClicked(event);
		} else if (barID == DRAWING_BAR_ID) {
			drawingBarClicked(event);
		} else if (barID == PENCEL_BAR_ID) {
			DrawingManager drawingManager = mSceneManager.getDrawingManager();
			if (drawingManager.getDrawMode() == DrawingManager.MODE_ERASE) {
				drawingManager.setEraserWidth(event);
			} else {
				drawingManager.setPenWidth(event);
			}
			mDrawingPencelWidget.setIndex(this, event);
		}
	}

	private void bottomBarClicked(int event) {
		switch (event) {
		case BottomBarWidget.GALLERY_BUTTON:
			if (!mSceneManager.checkFrameBitmapValid()) {
				startActivityForResult(new Intent(this, GalleryActivity.class), REQUEST_GALLERY);
			}
			break;
		case BottomBarWidget.EFFECT_BUTTON:
			if (mFilterSelectWidget.getVisibility() == View.VISIBLE) {
				mFilterSelectWidget.setVisibility(View.GONE);
			} else {
				mFilterSelectWidget.setContrastDisplay(true);
				setFilterContrastDisplay();
				mFilterSelectWidget.setVisibility(View.VISIBLE);
			}
			break;
		case BottomBarWidget.SHUTTER_BUTTON:
			if (TIMER_SECONDS[mTimerIndex] == 0) {
				mSceneManager.takePicture();
			} else if (!mCameraTimer.isCounting()) {
				mCameraTimer.start(TIMER_SECONDS[mTimerIndex]);
			}
			break;
		case BottomBarWidget.DRAW_BUTTON:
			boolean isDraw = mSceneManager.toggleTouchMode() == SceneManager.TOUCH_MODE_DRAW;
			if (isDraw) {
				mFilterSelectWidget.setVisibility(View.GONE);
				mBottomBar.disableFilterButton();
				showAddMenu(false);
			}
			showDrawingBars(isDraw);
			break;
		case BottomBarWidget.IMPORT_BUTTON:
			showAddMenu(mAddMenuWidget.getVisibility() != View.VISIBLE);
			break;
		}
	}

	private void drawingBarClicked(int event) {
		DrawingManager drawingManager = mSceneManager.getDrawingManager();
		switch (event) {
		case DrawingBarWidget.COLOR_BUTTON:
			boolean showColors = mDrawingColorSelectWidget.getVisibility() != View.VISIBLE;
			mDrawingPencelWidget.setVisibility(View.GONE);
			mDrawingColorSelectWidget.setVisibility(showColors ? View.VISIBLE : View.GONE);
			mDrawingBar.setColorButtonState(showColors);
			break;
		case DrawingBarWidget.PENCEL_BUTTON:
			drawingManager.setDrawMode(DrawingManager.MODE_DRAW);
			showPencelWidget(drawingManager.getPenWidthIndex());
			break;
		case DrawingBarWidget.ERASER_BUTTON:
			drawingManager.setDrawMode(DrawingManager.MODE_ERASE);
			showPencelWidget(drawingManager.getEraserWidthIndex());
			break;
		case DrawingBarWidget.CLEAR_BUTTON:
			drawingManager.eraseAll();
			break;
		case DrawingBarWidget.CLOSE_BUTTON:
			mSceneManager.endDrawingMode();
			showDrawingBars(false);
			mBottomBar.disableDrawingButton();
			break;
		}
	}

	private void showPencelWidget(int index) {
		mDrawingColorSelectWidget.setVisibility(View.GONE);
		mDrawingBar.setColorButtonState(false);
		mDrawingPencelWidget.setIndex(this, index);
		mDrawingPencelWidget.setVisibility(View.VISIBLE);
	}

	@Override
	public void onDrawingColorChanged(int id) {
		mSceneManager.getDrawingManager().setColor(Global.ITEM_COLORS[id]);
		mDrawingBar.setColor(id);
	}

	@Override
	public void onFilterChanged(int filterIndex) {
		mCurrentEffectIndex = filterIndex;
		mSceneManager.setActiveFrameEffectIndex(filterIndex);
		mSceneManager.getVideoModule().setEffectIndex(filterIndex);
	}

	@Override
	public void onContrastChanged(int contrast) {
		mSceneManager.setActiveFrameContrast(contrast);
		mSceneManager.getVideoModule().setContrast(contrast);
	}

	@Override
	public void onAddButtonClicked(int event) {
		showAddMenu(false);
		if (event == AddMenuWidget.CROP_BTN) {
			startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), REQUEST_PICK_IMAGE);
		} else if (event == AddMenuWidget.MASK_BTN) {
			Intent intent = new Intent(this, SelectAssetImageActivity.class);
			intent.putExtra(SelectAssetImageActivity.EXTRA_IMAGE_TYPE, SelectAssetImageActivity.IMAGE_TYPE_MASK_EFFECT);
			intent.putExtra(SelectAssetImageActivity.EXTRA_IMAGE_INDEX, mSceneManager.getActiveFrameMaskIndex());
			startActivityForResult(intent, REQUEST_MASK);
		} else if (event == AddMenuWidget.BUBBLE_BTN) {
			startActivityForResult(new Intent(this, SpeechBubbleActivity.class), REQUEST_BUBBLE);
		}
	}

	/**
	 * Called on the timer's thread: the count is shown on the UI thread, and at 0 the photo is taken.
	 */
	@Override
	public int onCountChanged(final int count) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mCountTextView.setText(String.valueOf(count));
				mCountTextView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
				if (count == 0) {
					mSceneManager.takePicture();
				}
			}
		});
		return count;
	}

	@Override
	public void onUserInterfaceResult(int resultCode, int result) {
		if (resultCode == RESULT_TIMER) {
			mTimerIndex = result;
			mTopButtons[TIMER_BUTTON].setBackgroundResource(TIMER_BUTTONS[result]);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mSceneManager.getVideoModule().onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK) {
			return;
		}
		switch (requestCode) {
		case REQUEST_FRAME:
			mSceneManager.setFrame(data.getIntExtra(SelectAssetImageActivity.EXTRA_IMAGE_INDEX, 0));
			break;
		case REQUEST_MASK:
			mSceneManager.setMaskEffect(data.getIntExtra(SelectAssetImageActivity.EXTRA_IMAGE_INDEX, -1));
			break;
		case REQUEST_GALLERY: {
			byte[] bytes = data.getByteArrayExtra("img_data");
			mSceneManager.setActiveFrameBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length), true, false);
			break;
		}
		case REQUEST_BUBBLE: {
			byte[] bytes = data.getByteArrayExtra("img_data");
			mSceneManager.addSpeechBubble(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
			break;
		}
		case REQUEST_PICK_IMAGE: {
			Intent intent = new Intent(this, ImageCropActivity.class);
			intent.putExtra("image_uri", data.getData().toString());
			startActivityForResult(intent, REQUEST_CROP);
			break;
		}
		case REQUEST_CROP:
			mSceneManager.addImageClip(Global.CropBitmap);
			break;
		}
	}

	@Override
	protected void onResume() {
		mSceneManager.getVideoModule().onResumeBeforeSuper();
		super.onResume();
		mSceneManager.getVideoModule().onResumeAfterSuper();
	}

	@Override
	protected void onPause() {
		mSceneManager.getVideoModule().onPauseBeforeSuper();
		super.onPause();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mSceneManager.getVideoModule().onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mSceneManager.onTouchEvent(event);
		return true;
	}
}
