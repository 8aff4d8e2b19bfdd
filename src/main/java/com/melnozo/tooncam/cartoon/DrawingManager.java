/*
 * Freehand drawing and erasing onto an offscreen bitmap that a DrawingView displays. The
 * constructor sets up one round-capped stroke Paint, and init sizes and creates the page bitmap
 * and Canvas. init must run before any touch, because draw and endMove write through that canvas.
 * onUserTouch shifts coordinates by the touch offset and sends down, move and up events to move,
 * draw and endMove, which grow a single Path and stroke it onto the canvas. setDrawMode switches
 * the shared Paint between the pen width with normal blending and the eraser width with CLEAR.
 */
package com.melnozo.tooncam.cartoon;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;

public class DrawingManager {
    public static final int MODE_DRAW = 1;
    public static final int MODE_ERASE = 2;
    public interface DrawingListener {
        void onDrawingStarted();
    }
    DrawingView mView;
    Bitmap pageBitmap;

    Paint paint;
    Path path;
    int page;

    Canvas canvas;
    enum PenType {NORMAL, BOLD}
    /**
     * Becomes true on each touch-down and false after eraseAll, so it tells whether anything was
     * drawn since the last wipe.
     */
    boolean canSave = false;
    boolean isLoadBitmap = false;
    boolean isError = false;
    int prevSelectedPen;
    PenType penType;

    float mEventX, mEventY;
    DrawingListener mListener;

    int mTouchOffsetX, mTouchOffsetY;

    int mDrawMode;
    int mPenWidth, mEraserWidth;

    int mWidth, mHeight;

    public DrawingManager(DrawingView view) {
        mView = view;
        canSave = false;
        isLoadBitmap = false;
        isError = false;

        paint = new Paint();
        path = new Path();

        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Style.STROKE);
        paint.setStrokeJoin(Join.ROUND);
        paint.setStrokeCap(Cap.ROUND);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        // setPenWidth and setEraserWidth each also overwrite the paint's stroke width, so the last
        // call decides the starting width; index 2 gives (2 + 1) * 20 = 60 for both.
        setColor(Color.BLACK);
        setEraserWidth(2);
        setPenWidth(2);
        setPenWidth(2);
        setEraserWidth(2);
    }

    /**
     * The offsets are subtracted from every later touch coordinate, and resetting to MODE_DRAW
     * also restores the pen width and normal blending on the paint.
     */
    public void init(int width, int height, int touchOffsetX, int touchOffsetY) {

        if(pageBitmap != null) {
            pageBitmap.recycle();
            pageBitmap = null;
        }

        setDrawMode(MODE_DRAW);
        mTouchOffsetX = touchOffsetX;
        mTouchOffsetY = touchOffsetY;
        mWidth = width;
        mHeight = height;
        makePageBitmap();
    }
    public void setDrawingListener(DrawingListener listener){
        mListener = listener;
    }
    private void makePageBitmap(){
        if(pageBitmap != null) {
            pageBitmap.recycle();
            pageBitmap = null;
        }
        this.canvas = null;
        // ARGB_4444 keeps an alpha channel at 4 bits per channel, so pixels hit by the CLEAR
        // eraser stay transparent.
        pageBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_4444);
        this.canvas = new Canvas(pageBitmap);
        // The view is handed the new bitmap on every call, because eraseAll replaces the bitmap
        // rather than wiping it.
        mView.setDrawingBitmap( pageBitmap);
    }
    /**
     * Meant as the last call: it releases the paint, path and canvas, and init recreates only the
     * bitmap and canvas.
     */
    public void clear() {
        canvas = null;
        paint = null;
        path = null;
        if(pageBitmap != null) {
            pageBitmap.recycle();
        }
    }

    public void onUserTouch(int action, float x, float y) {
        x = x - mTouchOffsetX;
        y = y - mTouchOffsetY;

        // Masking strips the pointer-index bits, so the action is compared by type only;
        // pointer-down, pointer-up and cancel fall through with no effect.
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                //시작시 포인터 위치
                mEventX = x;
                mEventY = y;
                move(x,y);
                if(mListener != null){
                    mListener.onDrawingStarted();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(x - mEventX);
                float dy = Math.abs(y - mEventY);
                // 4픽셀 이상 움직였을 때만 그린다
                if (dx >= 4 || dy >= 4) {
                    draw(mEventX, mEventY ,x,y);
                    mEventX = x;
                    mEventY = y;
                }
                break;
            case MotionEvent.ACTION_UP:
                endMove(x, y);
                break;
        }
    }

    public void draw(float x1, float y1, float x2, float y2) {
        //이전 지점을 제어점으로 현재 지점까지 곡선 연결
        path.quadTo(x1, y1, x2, y2);
        canvas.drawPath(path, paint);
        mView.invalidate();
    }

    public void move(float x, float y) {
        //이동 시작 지점 설정
        path.reset();
        path.moveTo(x, y);
        canSave = true;
    }

    public void endMove(float x, float y) {
        // Line Type Drawing
        path.lineTo(x, y);
        canvas.drawPath(path, paint);
        // Emptying the path here keeps the finished stroke from being drawn again by the next
        // gesture's segments.
        path.reset();
        mView.invalidate();
    }

    /**
     * A fresh bitmap takes the place of clearing the old one, which also drops everything drawn so
     * far.
     */
    public void eraseAll() {
        makePageBitmap();
        mView.invalidate();
        canSave = false;
    }

    public void setDrawMode(int mode){
        mDrawMode = mode;

        if(mDrawMode == MODE_ERASE){
            paint.setStrokeWidth(mEraserWidth);
            // CLEAR turns every pixel under the stroke fully transparent instead of painting a
            // color.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        } else {
            paint.setStrokeWidth(mPenWidth);
            // A null xfermode restores normal source-over drawing with the current color.
            paint.setXfermode(null);
        }
    }
    public int getDrawMode(){
        return  mDrawMode;
    }

    public void setColor(int colorCode) {
        paint.setColor(colorCode);
    }

    /**
     * Index 0 gives 20 px and index 1 gives 40 px. The paint width changes even in erase mode,
     * until setDrawMode runs again.
     */
    public void setPenWidth(int index) {
        mPenWidth = (index + 1) * 20;
        paint.setStrokeWidth(mPenWidth);
    }
    public void setEraserWidth(int index) {
        mEraserWidth = (index + 1) * 20;
        paint.setStrokeWidth(mEraserWidth);
    }
    /**
     * Inverts setPenWidth: 60 / 20 - 1 = 2. A width still at zero returns 0 instead of -1.
     */
    public int getPenWidthIndex() {
        if(mPenWidth == 0) {
            return 0;
        }
        return mPenWidth / 20 - 1;
    }

    public int getEraserWidthIndex() {
        if(mEraserWidth == 0){
            return 0;
        }
        return mEraserWidth / 20 - 1;
    }
    public PenType getPen() {
        return penType;
    }
    public Bitmap getPageBitmap() {
        // The bitmap is withheld whenever isError is set.
        if(isError)
            return null;
        return pageBitmap;
    }
}
