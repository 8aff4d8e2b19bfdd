/*
 * Stacks two rows in a frame: five contrast buttons on top and, below them, a scrolling row of
 * rounded filter thumbnails, one for each Global.Effect value. The chosen filter is shown by a
 * purple border that each FilterButton draws when its index equals the shared mCurrentIndex. The
 * chosen contrast is shown by swapping drawables. Taps update this state and notify the listener,
 * while the public setters only update the display. setContrastDisplay hides or shows the contrast
 * row, resizes the panel and places it just above the bottom bar.
 */
package com.melnozo.tooncam.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melnozo.tooncam.CommonUtil;
import com.melnozo.tooncam.Global;

import java.util.ArrayList;

public class FilterSelectWidget extends FrameLayout {

    public interface FilterChangeListener {
        void onFilterChanged(int filterIndex);
        void onContrastChanged(int contrast);
    }

    private Context mContext;
    HorizontalScrollView mScrollView;
    LinearLayout mLayout;
    LinearLayout mContrastLayout;
    ArrayList<Button> mContrastButtonList;
    ArrayList<FilterButton> mButtonList;
    private int mCurrentIndex = 0;
    /**
     * Contrast is one-based, 1 to 5: the default 2 highlights the second button.
     */
    private int mCurrentContrast = 2;
    private int mNeededHeight;
    private int mContrastHeight;
    FilterChangeListener mListener;

    public FilterSelectWidget(Context context) {
        super(context);
        createChildViews(context);
    }

    public FilterSelectWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        createChildViews(context);
    }

    public FilterSelectWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        createChildViews(context);
    }

    public int getCurrentIndex() { return mCurrentIndex; }

    public int getNeededHeight() {
        return mNeededHeight;
    }

    /**
     * Only redraws the thumbnails; unlike a tap, it does not notify the listener.
     */
    public void setCurrentIndex(int index) {
        mCurrentIndex = index;
        refreshButtons();
    }

    /**
     * Restyles the five contrast buttons so that contrast c highlights button c-1. A value outside
     * 1..5 leaves all of them plain. The listener is not notified here.
     */
    public void setCurrentContrast(int contrast) {
        mCurrentContrast = contrast;

        for (int i = 0; i < 5; i++) {
            Button button = mContrastButtonList.get(i);
            int res = CommonUtil.getResourceId(mContext, "drawable", "filter_0" + (i + 1));
            if(i == (mCurrentContrast-1)) res = CommonUtil.getResourceId(mContext, "drawable", "filter_0" + (i + 1) + "_on");
            button.setBackgroundResource(res);
        }
    }

    private void createChildViews(Context context) {
        mContext = context;
        int cnt = Global.Effect.values().length;
        // On a 1080 px screen bw=180 and p=18, so each thumbnail is 180 px square with 36 px above
        // and below, and the filter row needs 180+72=252.
        int bw = Global.ScreenWidth / 6;
        int p = bw / 10;
        setBackgroundColor(0xddffffff);
        setPadding(40, 0, 40, 0);
        // Returning true claims every touch that reaches the panel itself, such as touches in the
        // gaps between buttons, so they are not passed on to its parent.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        mNeededHeight = bw + p * 2 * 2;
        // The contrast buttons are as tall as the row, so ctm is 0. sidePadding centres the five buttons,
        // e.g. (1080-900)/2=90 on each side.
        int cth = bw;

        mContrastHeight = cth;

        int ctm = (mContrastHeight - cth) / 2;
        int sidePadding = (Global.ScreenWidth - cth*5) / 2;

        // LayoutParams here is FrameLayout's own nested class. The contrast row spans the full
        // width at the top of the frame.
        LayoutParams params1 = new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, mContrastHeight);

        mContrastLayout = new LinearLayout(context);
        mContrastLayout.setLayoutParams(params1);
        mContrastLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        mContrastLayout.setOrientation(LinearLayout.HORIZONTAL);
        mContrastLayout.setPadding(sidePadding, 20, sidePadding, 0);
        mContrastButtonList = new ArrayList<>();

        for(int i=0; i<5; i++)
        {
            Button button = new Button(context);

            LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(cth, cth);
            p1.setMargins(0, ctm, 0, 0);
            button.setLayoutParams(p1);
            button.setTag(String.valueOf(i));

            int res = CommonUtil.getResourceId(context, "drawable", "filter_0" + (i + 1));
            if(i == (mCurrentContrast-1)) res = CommonUtil.getResourceId(context, "drawable", "filter_0" + (i + 1) + "_on");
            button.setBackgroundResource(res);

            mContrastLayout.addView(button);
            mContrastButtonList.add(button);

            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int id = Integer.parseInt(v.getTag().toString());
                    // Tags are zero-based but contrast is reported one-based, so the first button
                    // reports 1.
                    contrastChanged(id+1);
                }
            });
        }

        addView(mContrastLayout);

        mScrollView = new HorizontalScrollView(context);
        LayoutParams params2 = new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, mNeededHeight);
        // FrameLayout stacks its children from the top-left corner, so this top margin is what
        // places the filter row below the contrast row.
        params2.setMargins(0,mContrastHeight,0,0);
        mScrollView.setLayoutParams(params2);
        mScrollView.setHorizontalScrollBarEnabled(false);


        addView(mScrollView);
        mLayout = new LinearLayout(context);
        LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mLayout.setLayoutParams(params3);
        mLayout.setOrientation(LinearLayout.HORIZONTAL);
        mScrollView.addView(mLayout);
        mButtonList = new ArrayList<>();
        for (int i = 0; i < cnt; i++) {
            FilterButton button = new FilterButton(context, i);
            LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(bw, bw);
            p1.setMargins(p, p * 2, p, p * 2);
            button.setLayoutParams(p1);
            button.setTag(String.valueOf(i));
            // Thumbnail names are zero-padded: index 0 loads filter01 and index 9 loads filter10.
            int res = CommonUtil.getResourceId(context, "drawable", "filter" + String.format("%02d", (i + 1)));
            button.setRoundBitmap(res);
            mButtonList.add(button);
            mLayout.addView(button);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int id = Integer.parseInt(v.getTag().toString());
                    filterChanged(id);
                }
            });
        }
    }

    public void setFilterChangeListener(FilterChangeListener l) {
        mListener = l;
    }

    /**
     * Each FilterButton decides in onDraw whether to draw its border, so invalidating all of them
     * is enough to move the highlight.
     */
    private void refreshButtons() {
        if (mButtonList != null) {
            for (FilterButton b : mButtonList) {
                b.invalidate();
            }
        }
    }

    private void filterChanged(int id) {
        mCurrentIndex = id;
        refreshButtons();
        if (mListener != null) mListener.onFilterChanged(id);
    }

    private void contrastChanged(int id) {
        setCurrentContrast(id);
        if (mListener != null) mListener.onContrastChanged(id);
    }
    
    /**
     * Hiding uses INVISIBLE and removes the scroll view's top margin, so the filter row moves up
     * into the contrast row's space and the panel shrinks to mNeededHeight. The panel must already
     * have FrameLayout layout params, as the cast requires.
     */
    public int setContrastDisplay(boolean value) {
        LayoutParams p1 = (LayoutParams) mScrollView.getLayoutParams();
        LayoutParams p2 = (LayoutParams) this.getLayoutParams();
        if(value) {
            mContrastLayout.setVisibility(View.VISIBLE);
            p1.setMargins(0, mContrastHeight, 0, 0);
            p2.height = mNeededHeight+mContrastHeight;
        } else {
            mContrastLayout.setVisibility(View.INVISIBLE);
            p1.setMargins(0, 0, 0, 0);
            p2.height = mNeededHeight;
        }
        mScrollView.setLayoutParams(p1);
        // Puts the panel's bottom edge on the top of the bottom bar. With the 1080 px numbers and
        // contrast shown, the height is 252+180=432 and the top margin is ScreenHeight minus
        // BottomBarWidget.HEIGHT minus 432. That margin is returned to the caller.
        int topMargin = Global.ScreenHeight - BottomBarWidget.HEIGHT - p2.height;
        p2.setMargins(0, topMargin, 0, 0);
        this.setLayoutParams(p2);
        
        return topMargin;
    }

    class FilterButton extends ImageView {
        Paint mBorderPaint = new Paint();
        int mIndex;
        
        FilterButton(Context context, int index) {
            super(context);
            // The stroke straddles the edge of the rectangle drawn in onDraw, so only part of its
            // 16 px width falls inside the view.
            mBorderPaint.setStyle(Paint.Style.STROKE);
            mBorderPaint.setStrokeWidth(16);
            mBorderPaint.setColor(0xff814dd9);
            mBorderPaint.setAntiAlias(true);
            mIndex = index;
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // The button compares its index with the enclosing widget's mCurrentIndex; it keeps no
            // selected flag of its own.
            if (mIndex == mCurrentIndex) {
                RectF rect = new RectF(0, 0, canvas.getWidth(), canvas.getHeight()); // 사각형 영역
                canvas.drawRoundRect(rect, 36, 36, mBorderPaint); // 둥근 사각형 그리기                
            }
        }

        public void setRoundBitmap(int id) {
            Bitmap bm = BitmapFactory.decodeResource(getResources(), id);
            // The 15 px corner radius is measured in bitmap pixels, so on screen it scales with
            // the thumbnail.
            this.setImageBitmap(getRoundedCornerBitmap(bm, 15));
        }

        /**
         * Paints an opaque rounded rectangle as a mask, then draws the source bitmap with SRC_IN
         * so that only pixels inside the mask remain and the corners become transparent. Only the
         * mask's alpha matters, not its grey colour. The source bitmap is recycled here and must
         * not be used afterwards.
         */
        private Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
            Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);

            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            final RectF rectF = new RectF(rect);
            final float roundPx = pixels;

            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(Color.GRAY);
            canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rect, rect, paint);

            bitmap.recycle();
            return output;
        }

    }

}
