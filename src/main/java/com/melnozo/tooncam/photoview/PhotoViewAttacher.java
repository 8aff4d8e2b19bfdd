/*
 * Takes over an ImageView's touch and layout events to pan and pinch-zoom its drawable through the
 * image matrix. The base matrix is rebuilt when the drawable, scale type or view size changes.
 * Gestures from ScaleDragDetector edit the user matrix. checkAndDisplayMatrix then clamps the user
 * matrix, multiplies the two and hands the product to the view and to an optional listener. Taps
 * and double taps go to a separate GestureDetector.
 */
package com.melnozo.tooncam.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.melnozo.tooncam.photoview.gestures.OnGestureListener;
import com.melnozo.tooncam.photoview.gestures.ScaleDragDetector;

/**
 * Drives an ImageView's image matrix: the base matrix fits the drawable into the view, and the
 * user matrix on top of it holds the pan and the pinch zoom (1 to 3 times the base fit).
 */
public class PhotoViewAttacher implements View.OnTouchListener, View.OnLayoutChangeListener,
        OnGestureListener {
    /**
     * Bounds for the user matrix's scale; 1 is the base fit, so the image can't be shrunk below
     * it.
     */
    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 3f;

    private final ImageView mImageView;
    private final GestureDetector mTapDetector;
    private final ScaleDragDetector mScaleDragDetector;

    private final Matrix mBaseMatrix = new Matrix();
    private final Matrix mSuppMatrix = new Matrix();
    private final Matrix mDrawMatrix = new Matrix();
    private final RectF mDisplayRect = new RectF();
    private final float[] mMatrixValues = new float[9];

    private ImageView.ScaleType mScaleType = ImageView.ScaleType.FIT_CENTER;
    private OnMatrixChangedListener mMatrixChangeListener;
    private OnTouchListener mTouchListener;

    public interface OnMatrixChangedListener {
        void onMatrixChanged(RectF rect);
    }

    public interface OnTouchListener {
        boolean onImageTouch(View v, MotionEvent event);
    }

    public PhotoViewAttacher(ImageView imageView) {
        mImageView = imageView;
        // The MATRIX scale type is what makes the view draw with setImageMatrix; the fit wanted is
        // kept in mScaleType instead.
        mImageView.setScaleType(ImageView.ScaleType.MATRIX);
        mImageView.setOnTouchListener(this);
        mImageView.addOnLayoutChangeListener(this);
        mTapDetector = new GestureDetector(imageView.getContext(),
                new GestureDetector.SimpleOnGestureListener());
        // No double-tap handling until setOnDoubleTapListener installs a listener.
        mTapDetector.setOnDoubleTapListener(null);
        mScaleDragDetector = new ScaleDragDetector(imageView.getContext());
        mScaleDragDetector.setOnGestureListener(this);
        // The view may not be laid out yet; then the base matrix stays identity until
        // onLayoutChange sees a new size.
        update();
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        mScaleType = scaleType;
        update();
    }

    public void setOnMatrixChangeListener(OnMatrixChangedListener listener) {
        mMatrixChangeListener = listener;
    }

    public void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener) {
        mTapDetector.setOnDoubleTapListener(listener);
    }

    public void setOnTouchListener(OnTouchListener listener) {
        mTouchListener = listener;
    }

    /**
     * Refits the current drawable and drops the user's zoom and pan.
     */
    public void update() {
        updateBaseMatrix();
        mSuppMatrix.reset();
        checkAndDisplayMatrix();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The outside listener sees every event first and, by returning true, keeps it from both
        // detectors.
        if (mTouchListener != null && mTouchListener.onImageTouch(v, event)) {
            return true;
        }
        // The tap detector is fed even without a drawable; pan and zoom need one, and returning
        // false then lets the view handle the event itself.
        mTapDetector.onTouchEvent(event);
        if (mImageView.getDrawable() == null) {
            return false;
        }
        mScaleDragDetector.onTouchEvent(event);
        return true;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
            int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Only a change of width or height refits the base; unlike update, the user's zoom and pan
        // are kept and then re-clamped.
        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
            updateBaseMatrix();
            checkAndDisplayMatrix();
        }
    }

    @Override
    public void onDrag(float dx, float dy) {
        mSuppMatrix.postTranslate(dx, dy);
        checkAndDisplayMatrix();
    }

    @Override
    public void onFling(float startX, float startY, float velocityX, float velocityY) {
    }

    @Override
    public void onScale(float scaleFactor, float focusX, float focusY) {
        mSuppMatrix.getValues(mMatrixValues);
        float scale = mMatrixValues[Matrix.MSCALE_X];
        // The scale read from the user matrix is clamped and only the remaining factor is applied.
        // Example: at 2.5 a pinch factor of 1.5 asks for 3.75, which is clamped to 3, so factor is
        // 3 / 2.5 = 1.2.
        float target = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * scaleFactor));
        float factor = target / scale;
        // Scaling about the gesture focus keeps the point under the fingers in place, until
        // checkMatrixBounds moves it.
        mSuppMatrix.postScale(factor, factor, focusX, focusY);
        checkAndDisplayMatrix();
    }

    private int getImageViewWidth() {
        return mImageView.getWidth() - mImageView.getPaddingLeft() - mImageView.getPaddingRight();
    }

    private int getImageViewHeight() {
        return mImageView.getHeight() - mImageView.getPaddingTop() - mImageView.getPaddingBottom();
    }

    private void updateBaseMatrix() {
        mBaseMatrix.reset();
        Drawable d = mImageView.getDrawable();
        float viewWidth = getImageViewWidth();
        float viewHeight = getImageViewHeight();
        if (d == null || viewWidth <= 0 || viewHeight <= 0) {
            return;
        }
        int drawableWidth = d.getIntrinsicWidth();
        int drawableHeight = d.getIntrinsicHeight();
        if (drawableWidth <= 0 || drawableHeight <= 0) {
            return;
        }
        float widthScale = viewWidth / drawableWidth;
        float heightScale = viewHeight / drawableHeight;
        // CENTER_CROP takes the larger factor so the image covers the view; every other scale type
        // takes the smaller so it fits. Example: view 1000 x 800 and drawable 500 x 500 give 2 and
        // 1.6; fit makes 800 x 800 offset by 100, 0, crop makes 1000 x 1000 offset by 0, -100.
        float scale = mScaleType == ImageView.ScaleType.CENTER_CROP
                ? Math.max(widthScale, heightScale) : Math.min(widthScale, heightScale);
        mBaseMatrix.postScale(scale, scale);
        mBaseMatrix.postTranslate((viewWidth - drawableWidth * scale) / 2f,
                (viewHeight - drawableHeight * scale) / 2f);
    }

    private Matrix getDrawMatrix() {
        // The base is applied first and the user matrix after it, so pan offsets are in view
        // pixels.
        mDrawMatrix.set(mBaseMatrix);
        mDrawMatrix.postConcat(mSuppMatrix);
        return mDrawMatrix;
    }

    private RectF getDisplayRect(Matrix matrix) {
        Drawable d = mImageView.getDrawable();
        if (d == null) {
            return null;
        }
        // Returns the shared mDisplayRect, overwritten on every call; a listener that keeps it
        // must copy it.
        mDisplayRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        matrix.mapRect(mDisplayRect);
        return mDisplayRect;
    }

    private void checkAndDisplayMatrix() {
        // Clamping comes first, so the matrix set on the view and reported to the listener is
        // already within bounds.
        checkMatrixBounds();
        Matrix matrix = getDrawMatrix();
        mImageView.setImageMatrix(matrix);
        if (mMatrixChangeListener != null) {
            RectF rect = getDisplayRect(matrix);
            if (rect != null) {
                mMatrixChangeListener.onMatrixChanged(rect);
            }
        }
    }

    /**
     * Moves the user matrix so the image covers the view where it is larger than the view and is
     * centred where it is smaller.
     */
    private void checkMatrixBounds() {
        RectF rect = getDisplayRect(getDrawMatrix());
        if (rect == null) {
            return;
        }
        float viewWidth = getImageViewWidth();
        float viewHeight = getImageViewHeight();
        float deltaX = 0;
        float deltaY = 0;

        // Example with a view 1000 wide: an image 600 wide at left 100 moves by 200 - 100 = 100 to
        // sit centred; one 1500 wide at left 50 moves by -50; one 1500 wide ending at right 900
        // moves by 100.
        if (rect.width() <= viewWidth) {
            deltaX = (viewWidth - rect.width()) / 2f - rect.left;
        } else if (rect.left > 0) {
            deltaX = -rect.left;
        } else if (rect.right < viewWidth) {
            deltaX = viewWidth - rect.right;
        }

        if (rect.height() <= viewHeight) {
            deltaY = (viewHeight - rect.height()) / 2f - rect.top;
        } else if (rect.top > 0) {
            deltaY = -rect.top;
        } else if (rect.bottom < viewHeight) {
            deltaY = viewHeight - rect.bottom;
        }

        mSuppMatrix.postTranslate(deltaX, deltaY);
    }
}
