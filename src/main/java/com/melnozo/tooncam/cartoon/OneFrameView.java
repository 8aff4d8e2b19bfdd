/*
 * An ImageView with pinch and pan through PhotoViewAttacher that shows a photo either as loaded or
 * after a native effect. setBitmap reads the bitmap's pixels into an int array, keeps a mirrored
 * copy as the original when isFront, and starts a BitmapLoadTask. Changing the effect index or the
 * contrast starts another task. Each task converts the captured pixels in the background, then, on
 * the UI thread, makes the result mCurrentBitmap. changeDisplayMode switches between the original
 * and the effect bitmap, and taps go to a listener in parent coordinates.
 */
package com.melnozo.tooncam.cartoon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.melnozo.tooncam.CommonUtil;
import com.melnozo.tooncam.jni.JniHVCLib;
import com.melnozo.tooncam.photoview.PhotoViewAttacher;

public class OneFrameView extends ImageView {
    private PhotoViewAttacher mAttacher;

    /**
     * Holds the pixels of the bitmap as passed to setBitmap, before any mirroring. mTransData
     * receives the native output, and both hold width × height ints.
     */
    private int[] mPixels;
    private int[] mTransData;
    private int[] mPixels2;
    private int mWidth, mHeight;
    private Rect mRect;
    private float mScale = 1;

    private Bitmap mOriginalBitmap;
    private Bitmap mCurrentBitmap;
    private boolean mCanMove = true;
    private boolean mCanScale = true;

    private int mCurrentEffectIndex;
    private boolean mIsFront;

    private OnCheckTouchEventListener mListener;
    private OnEffectLoadEventListener mEffectListener;
    private int mCurrentContrast = 2;

    private boolean mIsOriginalConvert;

    private int mParentX;
    private int mParentY;

    Paint mPaint;

    public OneFrameView(Context context, int px, int py) {
        super(context);
        mParentX = px;
        mParentY = py;
        mAttacher = new PhotoViewAttacher(this);
        mAttacher.setScaleType(ScaleType.CENTER_CROP);
        mPaint = new Paint();
        mPaint.setStrokeWidth(4);
        mPaint.setColor(0xff1c2433);
        mPaint.setStyle(Paint.Style.STROKE);
        // The cache is destroyed on every matrix, bitmap or effect change, so the next
        // getDrawingCache is rebuilt from the current zoom and image.
        setDrawingCacheEnabled(true);

        mAttacher.setOnMatrixChangeListener(new PhotoViewAttacher.OnMatrixChangedListener() {
            @Override
            public void onMatrixChanged(RectF rect) {
                if(isDrawingCacheEnabled()){
                    destroyDrawingCache();
                }
            }
        });

        mAttacher.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Example: a tap at (30,40) in a panel placed at (200,100) is reported as
                // (230,140). Returning false leaves the event unconsumed.
                if(mListener != null){
                    mListener.onCheckTouchEvent((int)e.getX() + mParentX, (int)e.getY() + mParentY);
                }
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A double tap is reported the same way as a single tap, with the first tap's
                // position.
                if(mListener != null){
                    mListener.onCheckTouchEvent((int)e.getX() + mParentX, (int)e.getY() + mParentY);
                }
                return false;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return false;
            }
        });
    }
    public void setOnTouchListener(PhotoViewAttacher.OnTouchListener listener){
        mAttacher.setOnTouchListener(listener);
    }
    public void setFrontFlag(boolean flag){
        mIsFront = flag;
    }
    public void setLayoutParam(Rect rect){
        mRect = rect;
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(rect.width(), rect.height());
        // The right and bottom margins are fixed at 40, and OneFrameLayout passes a rect at 0,0,
        // so the left and top margins are zero there.
        layout.setMargins(mRect.left, mRect.top, 40, 40);
        setLayoutParams(layout);
    }
    public void changeDisplayMode(boolean isEffect){
        // Does nothing until both bitmaps exist, that is, until the first effect task has
        // delivered a result.
        if(mOriginalBitmap != null && mCurrentBitmap != null){
            if(isEffect){
                setImageBitmap(mCurrentBitmap);
            } else{
                setImageBitmap(mOriginalBitmap);
            }
        }
    }
    public void setBitmap(Bitmap bitmap, boolean isFront){
        if(mOriginalBitmap != null){
            // The image is cleared before recycling so the view never draws a recycled bitmap.
            if(!mOriginalBitmap.isRecycled()){
                setImageBitmap(null);
                mOriginalBitmap.recycle();
            }
            mOriginalBitmap = null;
        }

        mIsOriginalConvert = isFront;

        mPixels = null;
        mPixels2 = null;
        mTransData = null;

        if(bitmap == null){
            super.setImageBitmap(null);
        } else {
            mWidth = bitmap.getWidth();
            mHeight = bitmap.getHeight();
            // Buffers are one int per pixel; a 1000×800 bitmap gives 800,000 ints, about 3.2 MB
            // each.
            mPixels = new int[mWidth * mHeight];
            mTransData = new int[mWidth * mHeight];

            mOriginalBitmap = bitmap;
            // The pixels are read before mirroring, so the native step sees the bitmap as passed
            // and gets the orientation through mIsFront.
            mOriginalBitmap.getPixels(mPixels, 0, mWidth, 0, 0, mWidth, mHeight);
            if(mIsOriginalConvert){
                // The displayed original becomes the result of CommonUtil.rotateMirror, and the
                // passed bitmap is no longer referenced here.
                mOriginalBitmap = CommonUtil.rotateMirror(bitmap);
            }
            // Re-applies the current effect index so a conversion starts for the new pixels.
            setCurrentEffectIndex(mCurrentEffectIndex);
            destroyDrawingCache();
        }
    }
    public Bitmap getOriginalBitmap(){
        return mOriginalBitmap;
    }
    /**
     * Each call starts a new task even while one is running; the constructor reports the start and
     * frees the effect bitmap at once.
     */
    public void setCurrentEffectIndex(int index){
        mCurrentEffectIndex = index;
        if(mOriginalBitmap != null){
            destroyDrawingCache();
            BitmapLoadTask task = new BitmapLoadTask();
            task.execute();
        }
    }

    public void setCurrentContrast(int index){
        mCurrentContrast = index;
        if(mOriginalBitmap != null){
            destroyDrawingCache();
            BitmapLoadTask task = new BitmapLoadTask();
            task.execute();
        }
    }

    class BitmapLoadTask extends AsyncTask<String, Void, Bitmap> {
        // Taken on the calling thread, so a later setBitmap cannot change the input under the
        // native call.
        private final int[] mSource = mPixels;
        private final int[] mTarget = mTransData;
        private final int mSourceWidth = mWidth;
        private final int mSourceHeight = mHeight;

        /**
         * Runs on the calling thread: it reports the start and frees the previous effect bitmap
         * before the background work begins. The original is shown in its place until the new
         * effect is ready, so the view never draws a recycled bitmap.
         */
        public BitmapLoadTask(){
            if(mEffectListener != null){
                mEffectListener.onLoadEffectStarted();
            }
            if(mCurrentBitmap != null){
                if(!mCurrentBitmap.isRecycled()){
                    setImageBitmap(mOriginalBitmap);
                    mCurrentBitmap.recycle();
                }
                mCurrentBitmap = null;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // The native call fills mTarget from mSource, both width × height ints. RGB_565
            // drops any alpha.
            JniHVCLib.getInstance().convertImageData(mSource, mTarget, mSourceWidth, mSourceHeight, mCurrentEffectIndex, mIsFront, mCurrentContrast);
            return Bitmap.createBitmap(mTarget, mSourceWidth, mSourceHeight, Bitmap.Config.RGB_565);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A result for pixels that setBitmap has since replaced or cleared is dropped. An
            // earlier task's result is freed once this one is shown.
            if(bitmap != null && mSource == mPixels){
                Bitmap previous = mCurrentBitmap;
                mCurrentBitmap = bitmap;
                setImageBitmap(mCurrentBitmap);
                mAttacher.update();
                if(previous != null){
                    previous.recycle();
                }
            }
            // The finish is reported even when the result is dropped, so every task that completes
            // pairs its start with a finish.
            if(mEffectListener != null){
                mEffectListener.onLoadEffectFinished();
            }
        }
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The 4-pixel stroke is inset by 2, so it spans pixels 0 to 4 from each edge and stays
        // fully inside the view.
        canvas.drawRect(2, 2, canvas.getWidth() - 2, canvas.getHeight() - 2, mPaint);
    }
    public Rect getRect(){
        return mRect;
    }
    public int getCurrentEffectIndex(){
        return mCurrentEffectIndex;
    }
    public int getCurrentContrast(){
        return mCurrentContrast;
    }
    /**
     * Receives tap positions already shifted into the parent's coordinates; the returned boolean
     * is not used here.
     */
    public interface OnCheckTouchEventListener{
        public boolean onCheckTouchEvent(int x, int y);
    }
    public void setOnCheckTouchEventListener(OnCheckTouchEventListener listener){
        mListener = listener;
    }
    public interface OnEffectLoadEventListener{
        public void onLoadEffectStarted();
        public void onLoadEffectFinished();
    }
    public void setOnEffectLoadEventListener(OnEffectLoadEventListener listener){
        mEffectListener = listener;
    }
}
