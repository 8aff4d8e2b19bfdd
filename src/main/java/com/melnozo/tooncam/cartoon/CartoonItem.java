/*
 * A movable, scalable, rotatable overlay in a parent FrameLayout. Most items are a framed image
 * with a BORDER_SIZE margin on every side and a delete button; a mask is a bare image that fills
 * its box. mRect holds the box in parent coordinates, and move, scale and setPositionRect keep it
 * in step with the layout margins. Rotation only sets the view's rotation, so the box stays
 * axis-aligned for hit tests. The manager feeds gestures in and toggles selection with setActive;
 * clearTouchEvent closes a gesture, and the static IS_CAPTURING flag hides every selection border.
 */
package com.melnozo.tooncam.cartoon;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.melnozo.tooncam.CommonUtil;
import com.melnozo.tooncam.R;
import com.melnozo.tooncam.UserInterface;

public class CartoonItem extends FrameLayout  {
    public class Type {
        public static final int ONE_FRAME_VIEW = -1;
        public static final int IMAGE_CLIP = 1;
        public static final int SPEECH_BUBBLE = 2;
        public static final int MASK_EFFECT = 3;
    }
	/**
	 * Limits in pixels: move keeps at least MINIMUM_POSITION of the box inside the parent, scale
	 * won't shrink a box below MINIMUM_SIZE wide, and BORDER_SIZE is the frame around the image.
	 */
	public final static int MINIMUM_POSITION = 100;
	public final static int MINIMUM_SIZE = 430;
	public final static int BORDER_SIZE = 60;
	private FrameLayout mParentLayout;
	
	protected Context mContext;
	ImageView mImageView;
	/**
	 * Item box in parent coordinates, image plus border; the hit test and every geometry step read
	 * it.
	 */
	protected Rect mRect;
	protected int mType;
	protected boolean mCanMove;
	protected boolean mCanScale;
	protected boolean mIsActive;
	boolean mIsRotation;
	protected float mAngle;
	/**
	 * Angle reached at the end of the last gesture; both two-finger turns and drag rotation are
	 * measured from it.
	 */
	protected float mBaseAngle;
	protected float mScale;

	ImageView mDeleteButton;
	ImageView mRotationButton;

	int mPreviousTouchX;
	int mPreviousTouchY;
	int mCenterX;
	int mCenterY;

	int mScreenWidth;
	/**
	 * mScreenMarginX and mScreenMarginY are the parent's on-screen offset, taken at construction;
	 * rotation uses them to turn parent coordinates into screen coordinates.
	 */
	int mScreenMarginX;
	int mScreenMarginY;

	/**
	 * Bitmap height over width, set by setImageBitmap; scale uses it to size the height from the
	 * width.
	 */
	private float mXYrate;
	protected static Paint mBorderPaint;

	/**
	 * Shared by every item; while it is true, onDraw leaves out the selection border.
	 */
	public static boolean IS_CAPTURING = false;

	private final int SELECT_WIDTH = 8;
	/**
	 * Marks that no drag position has been seen since the last clearTouchEvent.
	 */
	private final int NO_TOUCH = -100;

	private final float TOUCH_SCALE_FACTOR = 0.5625f;

	/**
	 * Shared listener that receives the answer from the delete-confirmation dialog.
	 */
	public static CartoonItemManager mMANAGER;

	public CartoonItem(Context context, int type, Rect positionRect, FrameLayout parent) {
		super(context);

		mContext = context;
		mType = type;
		mScale = 1.0f;
		mParentLayout = parent;
		// FrameLayout skips onDraw by default; without this call the selection border would never
		// be drawn.
		setWillNotDraw(false);

		mPreviousTouchX = NO_TOUCH;
		mPreviousTouchY = NO_TOUCH;

		mScreenWidth = CommonUtil.getDisplaySizeWidth(context);

		mBorderPaint = new Paint();
		int[] margins = new int[2];
		parent.getLocationOnScreen(margins);
		mScreenMarginX = margins[0];
		mScreenMarginY = margins[1];

		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setStrokeWidth(SELECT_WIDTH);
		mBorderPaint.setColor(Color.WHITE);
		// Example: positionRect (100,100,500,400) gives mRect (40,40,560,460), a 520x420 frame
		// with the 400x300 image at (60,60).
		mRect = new Rect(positionRect.left - BORDER_SIZE, positionRect.top - BORDER_SIZE, positionRect.right + BORDER_SIZE, positionRect.bottom + BORDER_SIZE);
		mCanMove = true;
		mCanScale = true;
		mIsActive = false;
		mIsRotation = false;

		// A mask's frame is exactly positionRect and it gets no buttons, so its button fields stay
		// null.
		if (type == Type.MASK_EFFECT) {
			LayoutParams layout = new LayoutParams(positionRect.width(), positionRect.height());
			layout.setMargins(positionRect.left, positionRect.top, 0, 0);
			setLayoutParams(layout);

			mImageView = new ImageView(context);
			LayoutParams imageLayoutParams = new LayoutParams(positionRect.width(), positionRect.height());
			mImageView.setLayoutParams(imageLayoutParams);
			addView(mImageView);
		} else {
			LayoutParams layout = new LayoutParams(mRect.width(), mRect.height());
			layout.setMargins(mRect.left, mRect.top, 0, 0);
			setLayoutParams(layout);

			mImageView = new ImageView(context);
			LayoutParams imageLayoutParams = new LayoutParams(positionRect.width(), positionRect.height());
			imageLayoutParams.setMargins(BORDER_SIZE, BORDER_SIZE, 0, 0);
			mImageView.setLayoutParams(imageLayoutParams);
			addView(mImageView);

			mDeleteButton = new ImageView(context);
			mDeleteButton.setImageResource(R.drawable.btn_item_del);
			// The delete button sits in the frame's top-left corner.
			LayoutParams layoutParams = new LayoutParams(120, 120);
			layoutParams.setMargins(0, 0, 0, 0);
			mDeleteButton.setLayoutParams(layoutParams);

			mDeleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The answer comes back to the manager's onUserInterfaceResult, which removes
					// the current item on DLG_RESULT_OK.
					UserInterface.DialogBox(UserInterface.DLG_TYPE_CONFIRM, CartoonItemManager.ITEM_DELETE_CONFIRM_RESULT, (Activity) mContext, "Confirm", mContext.getResources().getString(R.string.remove_item), mMANAGER);
				}
			});

			addView(mDeleteButton);

			mRotationButton = new ImageView(context);
			mRotationButton.setImageResource(R.drawable.btn_item_rotation);
			LayoutParams layoutParams1 = new LayoutParams(120, 120);
			// Places the rotation button's 120-pixel square in the frame's bottom-right corner.
			layoutParams1.setMargins(mRect.width() - 120, mRect.height() - 120, 0, 0);
			mRotationButton.setLayoutParams(layoutParams1);

			mRotationButton.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return false;
				}
			});
		}
	}

	public void setImageBitmap(Bitmap bitmap) {
		mImageView.setImageBitmap(bitmap);
		// Example: a 400x300 bitmap gives 0.75; the image view is then re-fitted to the box.
		mXYrate = (float)bitmap.getHeight() / (float)bitmap.getWidth();
		adjustChildViews();
	}

	public void setImageDrawable(Drawable drawable) {
		mImageView.setImageDrawable(drawable);
	}

	public void enable(boolean enable) {
		if (enable) {
			// A fully transparent colour leaves the image unchanged; a disabled item is multiplied
			// by grey, which darkens it.
			mImageView.setColorFilter(0);
		} else {
			mImageView.setColorFilter(new PorterDuffColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY)); 
		}
		mImageView.invalidate();
	}

	public void clearTouchEvent() {
		CommonUtil.log("CLEAR-touch event");
		mIsRotation = false;
		mPreviousTouchX = NO_TOUCH;
		mPreviousTouchY = NO_TOUCH;
		// The next two-finger turn goes on from the angle reached so far.
		mBaseAngle = mAngle;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The border is inset so it lands between the image and the frame's outer edge: with the
		// 8-pixel stroke, its rectangle starts 34 pixels in at the top-left and ends 38 pixels in
		// at the bottom-right.
		if (IS_CAPTURING == false && canFocus() && mIsActive) {
			int margin = SELECT_WIDTH + 30;
			Rect rect = new Rect(margin - 4, margin - 4, canvas.getWidth() - SELECT_WIDTH - 30, canvas.getHeight() - SELECT_WIDTH - 30);
			canvas.drawRect(rect, mBorderPaint);		
		}

		super.onDraw(canvas);
	}

	public int getType() { return mType; }
	public boolean canMove() { return mCanMove; }
	public boolean canScale() { return mCanScale; }
	public boolean canFocus() { return mCanMove || mCanScale; }
	public float getAngle() { return mAngle; }
	/**
	 * The given Rect becomes mRect itself, not a copy, so the caller must not change it
	 * afterwards; unlike the constructor, this adds no border.
	 */
	public void setPositionRect(Rect rect) { 
		LayoutParams layout = new LayoutParams(rect.width(), rect.height());
		layout.setMargins(rect.left, rect.top, 0, 0);
		setLayoutParams(layout);
		
		mRect = rect; 
	}
	public Rect getPositionRect() { return mRect; }

	void setActive(boolean active) {
		mIsActive = active;

		if (mIsActive) {
			if (mDeleteButton != null) {
				mDeleteButton.setVisibility(View.VISIBLE);
			}
			if (mRotationButton != null) {
			}
		} else {
			if (mDeleteButton != null) {
				mDeleteButton.setVisibility(View.INVISIBLE);
			}
			if (mRotationButton != null) {
			}
		}

		// Redraws so that onDraw adds or drops the selection border.
		invalidate();
	}

	public void startCapturing() {
		if (mDeleteButton != null) {
			mDeleteButton.setVisibility(View.INVISIBLE);
		}
		if (mRotationButton != null) {
		}
	}

	public void endCapturing() {
		// Only the selected item gets its delete button back after a capture.
		if (mIsActive) {
			if (mDeleteButton != null) {
				mDeleteButton.setVisibility(View.VISIBLE);
			}
			if (mRotationButton != null) {
			}
		}
	}

	boolean isActive() {
		return mIsActive;
	}

	/**
	 * x and y are scroll distances subtracted from the margins, so positive values move the box
	 * left and up. A step that would leave less than MINIMUM_POSITION of the box inside the parent
	 * is dropped whole, not clamped: with parent width 1080, left 900 and x = -100, left would
	 * become 1000 > 980, so nothing moves.
	 */
	public void move(int x, int y) {
		if (mCanMove == false) {
			return;
		}

		LayoutParams layout = (LayoutParams)getLayoutParams();
		Rect curRect = new Rect(mRect);

		curRect.left = layout.leftMargin - x;
		curRect.top = layout.topMargin - y;
		curRect.right = curRect.left + layout.width;
		curRect.bottom = curRect.top + layout.height;

		if (curRect.right < MINIMUM_POSITION || curRect.left  > mParentLayout.getLayoutParams().width - MINIMUM_POSITION) {
			return;
		}
		if (curRect.bottom < MINIMUM_POSITION || curRect.top  > mParentLayout.getLayoutParams().height - MINIMUM_POSITION) {
			return;			
		}

		mRect = curRect;	
		layout.setMargins(mRect.left, mRect.top, 0, 0);
		setLayoutParams(layout);
	}

	/**
	 * Returns the direction from the box centre to (x, y), in parent coordinates, as degrees
	 * clockwise from straight up. A point 100 right and 100 above the centre gives atan(1) = 45,
	 * then 90 - 45 = 45; a point 100 left and 100 below gives 270 - 45 = 225.
	 */
	protected float positionToAngle(int x, int y) {
		int centerX = mRect.left + mRect.width() / 2;
		int centerY = mRect.top + mRect.height() / 2;

		float w = Math.abs(centerX - x);
		float h = Math.abs(centerY - y);

		float angle = (float)(Math.toDegrees(Math.atan(h / w)));

		if (x > centerX && y < centerY) {
			angle = (90.0f - angle);
		} else if (x > centerX && y > centerY) {
			angle = 90.0f + angle;
		} else if (x < centerX && y > centerY) {
			angle = 270.0f - angle;
		} else {
			angle = 270.0f + angle;
		}

		return angle;
	}

	public boolean isRotation() {
		return mIsRotation;
	}

	/**
	 * Acts only while mIsRotation is set; returning true tells the manager the drag was taken, so
	 * it skips move. On each drag event after the first, the box is also resized by how far the
	 * finger's distance from the centre differs from the rotation button's distance.
	 */
	public boolean rotation(int x, int y, int sx, int sy) {
		if (mIsRotation == false) {
			return false;
		}

		if (mPreviousTouchX != NO_TOUCH) {
			int[] buttonPosition = new int[2];
			mRotationButton.getLocationOnScreen(buttonPosition);

			int x1 = mScreenMarginX + mRect.left + mRect.width() / 2;
			int y1 = mScreenMarginY + mRect.top + mRect.height() / 2;
			// Adding BORDER_SIZE, half of the 120-pixel button, moves the point from the button's
			// top-left corner to its centre.
			int x2 = buttonPosition[0] + BORDER_SIZE;
			int y2 = buttonPosition[1] + BORDER_SIZE;
			int d1 = (int)Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
			// x and y are in parent coordinates, the centre and the button on screen.
			int d2 = (int)Math.sqrt(Math.pow(x1 - (x + mScreenMarginX), 2) + Math.pow(y1 - (y + mScreenMarginY), 2));

			int diff = d2 - d1;

			// Changes of 6 pixels or less are ignored. The width grows by twice diff because both
			// sides move: width 520 and diff 20 give 560, a factor of about 1.077.
			if (Math.abs(diff) > 6) {
				int scaleWidth = mRect.width() + diff * 2;

				float scale = (float)scaleWidth / (float)mRect.width();
				scale(scale, false);
			}
		}

		// The drag angle minus the base angle becomes the absolute rotation, which rotate then
		// normalises.
		float angle = positionToAngle(x, y) - mBaseAngle;
		rotate(angle);

		mPreviousTouchX = x;
		mPreviousTouchY = y;

		// The image view is re-fitted here, once per event, because the scale call above was told
		// not to.
		adjustChildViews();
		return true;
	}

	/**
	 * scale is relative to the current box, not cumulative. mScale holds the previous factor; past
	 * a width limit only a factor moving back towards the limit is accepted.
	 */
	public void scale(float scale, boolean isAdjust) {
		if (mCanScale == false) {
			return;
		}

		LayoutParams layout = (LayoutParams)getLayoutParams();

		float wf = mRect.width() * scale;
		float hf = mRect.height() * scale;

		// The size change is split evenly between the two sides: scale 1.1 on a 520x420 box at
		// (40,40) gives 572x462 with left 14 and top 19.
		int wsize = (int)(wf - mRect.width());
		int hsize = (int)(hf - mRect.height());
		Rect curRect = new Rect(mRect);

		curRect.left -= wsize / 2;
		curRect.top -= hsize / 2;
		curRect.right = curRect.left + (int)wf;
		curRect.bottom = curRect.top + (int)hf;

		// Limit Min value of size
		if (curRect.width() < MINIMUM_SIZE) {
			if (scale < 1.0f) {
				return;
			}
		}

		// Limit Max value of size
		if (curRect.width() > mParentLayout.getLayoutParams().width) {
			// The upper limit is the parent's layout width, so a box may grow until it is as wide
			// as its parent.
			if (scale > 1.0f) {
				return;
			}
		}

		mScale = scale;
		mRect = curRect;

		if (isAdjust) {
			adjustChildViews();
		}

		// The height is then re-derived from the new width and the bitmap's rate, centred on the
		// old top margin rather than on curRect.top: width 572, rate 0.75 and old height 420 give
		// 429, and the top margin moves up 4.
		layout.width = mRect.width();
		int expectedHeight = (int)(layout.width * mXYrate);
		int gap = expectedHeight - layout.height;
		layout.topMargin -= (gap / 2);
		layout.height += gap;
		mRect.top = layout.topMargin;
		mRect.bottom  = mRect.top + layout.height;

		layout.setMargins(mRect.left, mRect.top, 0, 0);
		setLayoutParams(layout);
	}

	private void adjustChildViews() {
		// The image fills the box less BORDER_SIZE on every side, so a 520x420 box holds a 400x300
		// image at (60,60).
		Rect imageRect = new Rect(BORDER_SIZE, BORDER_SIZE, mRect.width() - BORDER_SIZE, mRect.height() - BORDER_SIZE);
		LayoutParams layout = (LayoutParams)mImageView.getLayoutParams();
		layout.width = imageRect.width();
		layout.height = imageRect.height();
		layout.setMargins(imageRect.left, imageRect.top, 0, 0);
		mImageView.setLayoutParams(layout);
	}
	
	public void rotate(float angle) {
		// Java's % keeps the sign of the dividend, so -30 stays -30 and then becomes 330, while
		// 370 becomes 10. setRotation turns the view about its pivot, which defaults to its
		// centre, and leaves mRect untouched.
		angle = angle % 360.0f;
		if (angle < 0.0f) {
			angle += 360.0f;
		}

		mAngle = angle;
		setRotation(mAngle);
	}
}
