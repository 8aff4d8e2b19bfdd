/*
 * Lets the user pick one of 14 speech-bubble images in a ViewPager, tint it, cycle it through four
 * flip states and type text into an AutoResizeEditText laid over it. Save merges the flipped,
 * tinted bubble and a snapshot of the text into one PNG and returns it as the "img_data" byte
 * array in the result Intent. Tint and flip are kept per page in mBackgroundColors and
 * mDirections, indexed by mCurrentPage, which the page-change listener updates. The colour widget
 * writes to the text or to the current bubble, depending on mCurrentColorTarget. Page views are
 * found through the tag VIEW_TAG_PREFIX plus the page index.
 */
package com.melnozo.tooncam;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff.Mode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnozo.tooncam.widget.AutoResizeEditText;
import com.melnozo.tooncam.widget.BottomBarWidget;
import com.melnozo.tooncam.widget.ColorSelectWidget;
import com.melnozo.tooncam.widget.ColorSelectWidget.ColorChangeListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class SpeechBubbleActivity extends Activity {
	
	public static final String EXTRA_SPEECH_BUBBLE = "extra_speech_bubble";
	/**
	 * Builds one ImageView per page from an asset and tags it so the activity can find it later
	 * with findViewWithTag.
	 */
	private class ViewPagerAdapter extends PagerAdapter {
		
		private LayoutInflater mInflater;
		
		public ViewPagerAdapter(Context c) {
			mInflater = LayoutInflater.from(c);
		}

		@Override
		public int getCount() {
			// The page count of 14 must match the length of mBackgroundColors and mDirections and
			// the "/14" counter text.
			return 14;
		}

		@Override
		public Object instantiateItem(View collection, int position) {
			
			ImageView imageView = new ImageView(SpeechBubbleActivity.this);

			try {
				// The asset name comes from CommonUtil for this position; if it cannot be opened,
				// the IOException is swallowed and the ImageView stays empty.
				String name = CommonUtil.getAssetImageName("speech_", position);
				CommonUtil.log("N:" + name);
				InputStream ims = getAssets().open(name);

				Drawable d = Drawable.createFromStream(ims, null);
				imageView.setImageDrawable(d);
				ims.close();
			} catch (IOException e) {
			}

			// Adds view to ViewPager
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(400, 300);
			imageView.setLayoutParams(params);
			// The tag "iv_" plus position, for example "iv_3", is the key that the colour, rotate,
			// save and page-change handlers use to look up this page's view.
			imageView.setTag(VIEW_TAG_PREFIX + position);
			mImageList.add(imageView);
			((ViewPager) collection).addView(imageView, 0);
			return imageView;
		}

		@Override
		public void destroyItem(View collection, int position, Object view) {
			((ViewPager) collection).removeView((View) view);
			// Keeps mImageList limited to views currently attached to the pager.
			mImageList.remove(view);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the view itself as the page key, so identity comparison is
			// enough.
			return view == object;
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			// Returning null means no adapter state is kept across configuration changes.
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}
	}
	
	private final String VIEW_TAG_PREFIX = "iv_";

	private FrameLayout mLayout;
	private ViewPager mViewPager;
	private TextView mTextView;
	private ColorSelectWidget mColorSelectWidget;
	/**
	 * Holds either TARGET_BACKGROUND or TARGET_TEXT and decides where the next colour pick is
	 * applied.
	 */
	private int mCurrentColorTarget;
	private Button mBackgroundColorButton;
	private Button mTextColorButton;
	private AutoResizeEditText mBubbleTextView;
	private Button mSaveButton;
	private Button mCancelButton;
	private int mBubbleEditorX;
	private int mBubbleEditorY;
	private float mTextXYrate; // Text Hight / Text Width

	private int mCurrentPage;
	private ImageButton mRotateButton;
	/**
	 * Tint per page, multiplied onto the bubble image; it starts as white, which leaves the image
	 * unchanged.
	 */
	private int[] mBackgroundColors;
	/**
	 * Flip state per page, cycled 0 to 3 by the rotate button and read by Save when building the
	 * output bitmap.
	 */
	private int[] mDirections;
	private ArrayList<ImageView> mImageList;
	private ColorSelectWidget mBackgroundColorWidget;
	private final int TARGET_BACKGROUND = 0;
	private final int TARGET_TEXT = 1;
	
	/**
	 * Text and background colours for the selected and unselected states of the Background and
	 * Text tab buttons.
	 */
	private final int SELECT_FONT_COLOR = 0xff814DD9;
	private final int SELECT_BACK_COLOR = 0xffffffff;
	private final int NOSELECT_FONT_COLOR = 0xff8F9AA0;
	private final int NOSELECT_BACK_COLOR = 0xffEEEEEE;
	
	private final float START_TEXT_SIZE = 140;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_speech_bubble);

		mImageList = new ArrayList<ImageView>();
		mBackgroundColors = new int[14];
		mDirections = new int[14];
		for (int i = 0; i < mBackgroundColors.length; i++) {
			mBackgroundColors[i] = Color.WHITE;
		}
		mCurrentPage = 0;

		int width = CommonUtil.getDisplaySizeWidth(this);
		int height = CommonUtil.getDisplaySizeHeight(this);
		int colorTitleWidth = (int) (width / 2f);
		// The colour tab row is 50 px shorter than the bottom bar; the pager, counter, tabs and
		// colour widget are all placed by subtracting heights from the bottom of the screen.
		int colorTitleHeight = BottomBarWidget.HEIGHT - 50;
		int bottomBarHeight = BottomBarWidget.HEIGHT;
		mLayout = (FrameLayout) findViewById(R.id.bubble_layout);
		mViewPager = (ViewPager) findViewById(R.id.bubble_img_pager);
		mViewPager.setAdapter(new ViewPagerAdapter(getApplicationContext()));
		mColorSelectWidget = new ColorSelectWidget(this);
		int colorSelectWidgetHeight = mColorSelectWidget.getNeededHeight();

		mTextView = new TextView(this);
		LayoutParams textParam = new LayoutParams(400, 100);
		// Places the page counter 130 px above the top of the colour tab row.
		textParam.setMargins(60, height - (bottomBarHeight + colorTitleHeight + colorSelectWidgetHeight) - 60 - 70, 0, 0);
		mTextView.setLayoutParams(textParam);
		mTextView.setTextColor(Color.WHITE);
		mTextView.setTextSize(16);
		mTextView.setText("1/14");
		mLayout.addView(mTextView);

		mCurrentColorTarget = TARGET_BACKGROUND;

		// The pager gets the height left after a 200 px allowance, the bottom bar, the tab row and
		// the colour widget.
		LayoutParams imageParam = new LayoutParams(width, height - 200 - (bottomBarHeight + colorTitleHeight + colorSelectWidgetHeight));
		mViewPager.setPadding(40, 0, 40, 0);
		mViewPager.setLayoutParams(imageParam);

		LayoutParams colorParam = new LayoutParams(width, colorSelectWidgetHeight);
		colorParam.setMargins(0, height - (bottomBarHeight + colorSelectWidgetHeight), 0, 0);
		mColorSelectWidget.setLayoutParams(colorParam);
		mColorSelectWidget.setColorChangeListener(new ColorChangeListener() {
			public void onColorChanged(final int index) {
				// The change is posted to the layout, so it runs on the UI thread after the
				// current event. A text target recolours the editor text; otherwise the current
				// bubble gets a MULTIPLY filter and the colour is recorded for Save and for later
				// page changes.
				mLayout.post(new Runnable() {
					public void run() {
						int color = Global.ITEM_COLORS[index];
						if (mCurrentColorTarget == TARGET_TEXT) {
							mBubbleTextView.setTextColor(color);
						} else {
							ImageView v = (ImageView) mViewPager.findViewWithTag(VIEW_TAG_PREFIX + mViewPager.getCurrentItem());
							v.getDrawable().setColorFilter(color, Mode.MULTIPLY);
							mBackgroundColors[mCurrentPage] = color;
						}
					}
				});
			}
		});

		mLayout.addView(mColorSelectWidget);

		// Y of the tab row, which sits directly above the colour widget; the rotate button is
		// positioned relative to it.
		int colorTitleY = height - (bottomBarHeight + colorSelectWidgetHeight) - colorTitleHeight;
		LayoutParams backLParams = new LayoutParams(colorTitleWidth, colorTitleHeight);
		backLParams.setMargins(0, colorTitleY, 0, 0);
		mBackgroundColorButton = new Button(this);
		mBackgroundColorButton.setText("Bakcground");
		mBackgroundColorButton.setTextSize(14);
		mBackgroundColorButton.setTypeface(CommonUtil.getDefaultFont(this));
		mBackgroundColorButton.setTextColor(SELECT_FONT_COLOR);
		mBackgroundColorButton.setBackgroundColor(SELECT_BACK_COLOR);
		mBackgroundColorButton.setLayoutParams(backLParams);
		mBackgroundColorButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mBackgroundColorButton.setTextColor(SELECT_FONT_COLOR);
				mBackgroundColorButton.setBackgroundColor(SELECT_BACK_COLOR);
				v.post(new Runnable() {
					public void run() {
						mTextColorButton.setTextColor(NOSELECT_FONT_COLOR);
						mTextColorButton.setBackgroundColor(NOSELECT_BACK_COLOR);
					}
				});
				
				// changeColorTarget runs at once and repaints both tabs, while the posted runnable
				// runs afterwards, so the Text tab ends in the unselected colours.
				changeColorTarget(TARGET_BACKGROUND);
			}
		});
		mLayout.addView(mBackgroundColorButton);

		LayoutParams textBtnParam = new LayoutParams(colorTitleWidth, colorTitleHeight);
		textBtnParam.setMargins(colorTitleWidth, colorTitleY, 0, 0);
		mTextColorButton = new Button(this);
		mTextColorButton.setText("Text");
		mTextColorButton.setTypeface(CommonUtil.getDefaultFont(this));
		mTextColorButton.setTextSize(14);
		mTextColorButton.setTextColor(NOSELECT_FONT_COLOR);
		mTextColorButton.setBackgroundColor(NOSELECT_BACK_COLOR);
		mTextColorButton.setLayoutParams(textBtnParam);
		mTextColorButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				v.post(new Runnable() {
					public void run() {
						mBackgroundColorButton.setTextColor(NOSELECT_FONT_COLOR);
						mBackgroundColorButton.setBackgroundColor(NOSELECT_BACK_COLOR);
					}
				});
				
				mTextColorButton.setTextColor(SELECT_FONT_COLOR);
				mTextColorButton.setBackgroundColor(SELECT_BACK_COLOR);
				// As with the Background tab, the posted runnable runs after changeColorTarget, so
				// the Background tab ends in the unselected colours.
				changeColorTarget(TARGET_TEXT);
			}
		});
		mLayout.addView(mTextColorButton);

		mBubbleTextView = (AutoResizeEditText) findViewById(R.id.bubble_text);

		// The editor is inset by width/6.5 on each side. For a 1080x1920 screen, bubbleX is 166
		// and bubbleY is 176, giving a 748 px wide and 551 px high editor (960 - 332 - 77).
		int bubbleX = (int) (width / 6.5f);
		int bubbleY = bubbleX + 10;
		mBubbleEditorX = bubbleX;
		mBubbleEditorY = bubbleY;
		LayoutParams editorLayoutParam = (LayoutParams) mBubbleTextView.getLayoutParams();
		editorLayoutParam.width = width - bubbleX * 2;
		editorLayoutParam.height = (int) (height / 2f) - bubbleX * 2 - width / 14;
		editorLayoutParam.setMargins(bubbleX, bubbleY, 0, 0);
		mBubbleTextView.setLayoutParams(editorLayoutParam);
		// Height-to-width ratio of the editor, for example 551/748 ≈ 0.737. Save uses it so the
		// text snapshot keeps its shape when drawn onto the bubble.
		mTextXYrate = editorLayoutParam.height / (float) (editorLayoutParam.width);

		mBubbleTextView.setEnabled(true);
		mBubbleTextView.setFocusableInTouchMode(true);
		mBubbleTextView.setFocusable(true);
		mBubbleTextView.setEnableSizeCache(false);
		mBubbleTextView.setMovementMethod(null);
		mBubbleTextView.setMaxHeight(330);
		// A negative extra spacing of 30 px pulls the lines of bubble text closer together.
		mBubbleTextView.setLineSpacing(-30, 1.0f);
		mBubbleTextView.setTypeface(CommonUtil.getBubbleFont(this));

		mSaveButton = new Button(this);
		mSaveButton.setText("Save");
		// Save takes the right half of the bottom bar and Cancel the left half, each inset by a
		// few pixels.
		LayoutParams saveLayout = new LayoutParams((width / 2) - 10, bottomBarHeight);
		saveLayout.setMargins((width / 2) + 3, height - bottomBarHeight + 6, 0, 3);
		mSaveButton.setBackgroundColor(Color.WHITE);
		mSaveButton.setTextColor(SELECT_FONT_COLOR);
		mSaveButton.setLayoutParams(saveLayout);
		mSaveButton.setTypeface(CommonUtil.getDefaultFont(this));
		mSaveButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// The cursor is hidden first so that it does not appear in the drawing-cache
				// snapshot.
				mBubbleTextView.setCursorVisible(false);
				mBubbleTextView.buildDrawingCache();
				// Copies the editor's drawing cache into a separate bitmap for compositing.
				Bitmap capturedBitmap = Bitmap.createBitmap(mBubbleTextView.getDrawingCache());

				ImageView bubbleImg = (ImageView) mViewPager.findViewWithTag(VIEW_TAG_PREFIX + mCurrentPage);
				int fiterColor = mBackgroundColors[mCurrentPage];
				BitmapDrawable drawable = (BitmapDrawable) bubbleImg.getDrawable();
				Bitmap bubbleBitmap = drawable.getBitmap();
				int width = bubbleBitmap.getWidth();
				int height = bubbleBitmap.getHeight();
				// The output takes the size of the bubble's own bitmap, not of the on-screen view.
				Bitmap resultBitmap = Bitmap.createBitmap(width, height, capturedBitmap.getConfig());
				Canvas canvas = new Canvas(resultBitmap); // canvas에 비트맵을 저장

				Paint paint = new Paint();
				// The saved tint is applied through a LightingColorFilter that multiplies each
				// channel, with an add term of 1, so the output resembles the MULTIPLY preview.
				paint.setColorFilter(new LightingColorFilter(fiterColor, 1));

				int direction = mDirections[mCurrentPage];

				// 0: as is, 1: mirrored horizontally, 2: mirrored both ways, 3: mirrored vertically
				if (direction != 0) {
					Matrix m = new Matrix();

					if (direction == 1) {
						m.preScale(-1, 1);
					} else if (direction == 2) {
						m.preScale(-1, -1);
					} else {
						m.preScale(1, -1);
					}

					// A negative scale mirrors the pixels, and createBitmap returns a new bitmap
					// of the same size, so the full-size destination rect below still fits.
					bubbleBitmap = Bitmap.createBitmap(bubbleBitmap, 0, 0, bubbleBitmap.getWidth(), bubbleBitmap.getHeight(), m, false);
					bubbleBitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
				}

				// The text box is the bubble inset by 120 px on every side. For a 600x500 bubble
				// this gives left 120, top 120, right 480 and bottom 380.
				int left = 120;
				int top = 120;
				int yInterval = 240;
				int right = width - yInterval + 120;
				int bottom = height - yInterval + 120;

				// States 0 and 1 take 20 px off the bottom of the box; the two vertically mirrored
				// states, 2 and 3, take it off the top.
				if (direction < 2) {
					bottom -= 20;
				} else {
					top += 20;
				}
				
				// Resizes the box vertically to the editor's ratio while keeping it centred. With
				// width 360, height 240 and a ratio of 0.5, rectHeight is 180 and passVal is -30,
				// so top moves from 120 to 150 and bottom from 360 to 330.
				int rectHeight = (int)((right - left) * mTextXYrate);
				int passVal = (rectHeight - (bottom - top)) / 2; 
				
				top -= passVal;
				bottom += passVal;
				
				CommonUtil.log("HHH:" + rectHeight + ", "  + (bottom - top));
				// The tinted bubble fills the whole output, then the text snapshot is scaled into
				// the computed box on top of it.
				canvas.drawBitmap(bubbleBitmap, null, new Rect(0, 0, width, height), paint);
				canvas.drawBitmap(capturedBitmap, null, new Rect(left, top, right, bottom), null);

				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// PNG is lossless, so the quality value of 100 has no effect on the output.
				resultBitmap.compress(CompressFormat.PNG, 100, stream);
				byte[] byteArray = stream.toByteArray();

				Intent dataIntent = new Intent();
				dataIntent.putExtra("img_data", byteArray);

				// The caller receives RESULT_OK with the PNG bytes and the activity closes.
				setResult(RESULT_OK, dataIntent);
				finish();
			}
		});
		mLayout.addView(mSaveButton);

		mCancelButton = new Button(this);
		mCancelButton.setText("Cancel");
		LayoutParams cancelLayout = new LayoutParams((width / 2) - 6, bottomBarHeight);
		cancelLayout.setMargins(3, height - bottomBarHeight + 6, 0, 3);
		mCancelButton.setBackgroundColor(Color.WHITE);
		mCancelButton.setTypeface(CommonUtil.getDefaultFont(this));
		mCancelButton.setTextColor(NOSELECT_FONT_COLOR);
		mCancelButton.setLayoutParams(cancelLayout);
		mCancelButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// Finishes without setResult, so the caller receives RESULT_CANCELED.
				finish();
			}
		});
		mLayout.addView(mCancelButton);

		int rotateButtonSize = width / 8;
		mRotateButton = new ImageButton(this);
		mRotateButton.setBackgroundResource(R.drawable.btn_bubble_rotate);
		LayoutParams rotateButtonParam = new LayoutParams(rotateButtonSize, rotateButtonSize);
		// Places the rotate button 60 px in from the right edge and 60 px above the colour tab
		// row.
		rotateButtonParam.setMargins(width - rotateButtonSize - 60, colorTitleY - rotateButtonSize - 60, 0, 0);
		mRotateButton.setLayoutParams(rotateButtonParam);
		mRotateButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				ImageView bubbleImg = (ImageView) mViewPager.findViewWithTag(VIEW_TAG_PREFIX + mCurrentPage);
				// cycle through the four flip states
				mDirections[mCurrentPage]++;
				// Wraps the flip state back to 0 after 3, giving the cycle 0, 1, 2, 3, 0.
				if (mDirections[mCurrentPage] > 3) {
					mDirections[mCurrentPage] = 0;
				}

				adjustTextEditorY();
				// Hands the new flip state to CommonUtil together with this page's view.
				CommonUtil.setViewFlipValue(mDirections[mCurrentPage], bubbleImg);
			}
		});
		mLayout.addView(mRotateButton);

		mViewPager.setOnPageChangeListener(new OnPageChangeListener() {

			public void onPageSelected(int position) {
				// mCurrentPage must be updated first, because the lookups below and the Save and
				// rotate handlers all index the per-page arrays with it.
				mCurrentPage = position;
				mTextView.setText("" + (mCurrentPage + 1) + "/14");
				int color = mBackgroundColors[mCurrentPage];
				ImageView v = (ImageView) mViewPager.findViewWithTag(VIEW_TAG_PREFIX + position);
				// The stored tint and flip are reapplied because a page view rebuilt by the
				// adapter starts with no filter.
				v.getDrawable().setColorFilter(color, Mode.MULTIPLY);
				CommonUtil.setViewFlipValue(mDirections[mCurrentPage], v);
				adjustTextEditorY();
			}

			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	private void adjustTextEditorY() {
	}

	/**
	 * Records the target and repaints both tabs. The active tab gets blue text on white, and the
	 * inactive tab gets white text on white.
	 */
	private void changeColorTarget(int target) {
		mCurrentColorTarget = target;

		if (target == TARGET_BACKGROUND) {
			mBackgroundColorButton.setTextColor(0xff419AD6);
			mBackgroundColorButton.setBackgroundColor(Color.WHITE);
			mTextColorButton.setTextColor(Color.WHITE);
			mTextColorButton.setBackgroundColor(Color.WHITE);
		} else {
			mBackgroundColorButton.setTextColor(Color.WHITE);
			mBackgroundColorButton.setBackgroundColor(Color.WHITE);
			mTextColorButton.setTextColor(0xff419AD6);
			mTextColorButton.setBackgroundColor(Color.WHITE);
		}
	}
}
