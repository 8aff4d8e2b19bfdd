/*
 * Lays out a comic page of photo frames over a live camera preview, sends touches to cartoon
 * items, frame selection or freehand drawing, and saves the composed scene as a JPEG. The
 * constructor looks up the overlay layouts and creates the gesture detectors, the item and drawing
 * managers and the video module. loadFrameInfo must run before setFrame, because setFrame reads
 * mFrameInfo and the parent sizes it stores. setFrame builds one OneFrameLayout per template
 * rectangle, and mActiveFrameIndex picks the frame that the camera preview covers while that frame
 * has no image. Filling a frame moves to the next empty one, and the touch mode decides whether
 * gestures reach items or the drawing.
 */
package com.melnozo.tooncam.cartoon;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

import com.melnozo.tooncam.CommonUtil;
import com.melnozo.tooncam.FrameInfo;
import com.melnozo.tooncam.MainActivity;
import com.melnozo.tooncam.R;
import com.melnozo.tooncam.RotationGestureDetector;
import com.melnozo.tooncam.UserInterface;
import com.melnozo.tooncam.camera.VideoModule;
import com.melnozo.tooncam.photoview.PhotoViewAttacher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class SceneManager implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener, RotationGestureDetector.OnListener, UserInterface.ResultListener, PhotoViewAttacher.OnTouchListener {
    /**
     * Sentinel index used on checkActiveFrame's miss path and checked by setMaskEffect and
     * adjustVideoToActiveFrame.
     */
    private final int NO_ACTIVE_FRAME = -1;
    /**
     * Request code passed to DialogBox and matched in onUserInterfaceResult, so only the
     * replace-image confirmation clears the frame.
     */
    private final int RESULT_CONFIRM_NEW_IMAGE = 1001;
    public static final int TOUCH_MODE_NORMAL = 1;
    public static final int TOUCH_MODE_DRAW = 2;
    MainActivity mMainActivity;
    FrameLayout mMainLayout;
    FrameLayout mSceneLayout;
    FrameLayout mSelectLayout;
    FrameLayout mRectLayout;                // Touch area for each frame
    FrameLayout mBubbleLayout;
    FrameLayout mMaskLayout;
    FrameLayout mDrawLayout;

    GestureDetector mGestureDetector;
    ScaleGestureDetector mScaleDetector;
    RotationGestureDetector mRotationDetector;
    boolean mIsCapturing;
    boolean mIsUserScaling = false;
    private int mTouchMode = TOUCH_MODE_NORMAL;

    private FrameInfo mFrameInfo;
    int mStartX;
    int mStartY;
    int mParentWidth;
    int mParentHeight;
    /**
     * Static so GetScreenYOffset works without an instance; set by loadFrameInfo and subtracted
     * from raw touch Y to reach scene coordinates.
     */
    public static int mScreenYOffset;
    /**
     * Position in mFrameList; it can go stale after setFrame clears the list, so readers check it
     * with checkActiveFrameIndexValidate.
     */
    int mActiveFrameIndex = 0;
    ArrayList<OneFrameLayout> mFrameList = new ArrayList<>();
    FrameSelectView mFrameSelectView;
    private CartoonItemManager mCartoonItemManager;
    private DrawingManager mDrawingManager;

    private boolean mIsCameraRunning=false;

    public static int GetScreenYOffset(){return mScreenYOffset;}
    public boolean isCameraRunning(){return mIsCameraRunning;}
    public int getFrameCount(){return mFrameList.size();}
    /**
     * Counts frames whose view holds no original bitmap; with no frames it returns 0.
     */
    public int getEmptyFrameCount(){
        int emptyFrame=0;
        for(OneFrameLayout l : mFrameList){
            if(l.getView().getOriginalBitmap()==null)emptyFrame++;
        }
        return emptyFrame;
    }

    public void setFrameDisplayMode(boolean isEffect){
        for(OneFrameLayout f : mFrameList)
            f.getView().changeDisplayMode(isEffect);
    }

    public DrawingManager getDrawingManager(){return mDrawingManager;}
    /**
     * Flips between the two modes, so NORMAL (1) becomes DRAW (2) and back, applies the new mode
     * through setTouchMode and returns it.
     */
    public int toggleTouchMode(){
        mTouchMode = (mTouchMode==TOUCH_MODE_NORMAL)?TOUCH_MODE_DRAW:TOUCH_MODE_NORMAL;
        setTouchMode(mTouchMode);
        return mTouchMode;}

    /**
     * Drawing mode disables every cartoon item and hides the frame selector, and normal mode
     * re-enables both, though setFrameSelectVisible still hides the selector when there are fewer
     * than two frames.
     */
    public void setTouchMode(int mode){
        mTouchMode = mode;
        boolean isEnable = (mTouchMode == TOUCH_MODE_NORMAL);
        mCartoonItemManager.enableAll(isEnable);
        setFrameSelectVisible(isEnable);

    }

    /**
     * With zero or one frame there is nothing to choose between, so the selector is hidden;
     * INVISIBLE keeps its layout space.
     */
    public void setFrameSelectVisible(boolean visible){
        boolean isVisible = visible;
        if(mFrameList.size()<2)isVisible = false;
        mFrameSelectView.setVisibility(isVisible?View.VISIBLE:View.INVISIBLE);
    }

    /**
     * Has the same effect as setTouchMode(TOUCH_MODE_NORMAL).
     */
    public void endDrawingMode(){
        mTouchMode = TOUCH_MODE_NORMAL;
        mCartoonItemManager.enableAll(true);
        setFrameSelectVisible(true);
    }


    /**
     * onSingleTap fires before any tap is routed, onActiveFrameChanged fires from
     * setActiveFrameIndex only when a valid frame view exists, and onImageRemoved fires after
     * removeActiveFrameImage clears a frame.
     */
    public interface SeneManagerListener {
        void onImageRemoved();
        void onActiveFrameChanged(OneFrameView selectedView);
        void onSingleTap();
    }

    private SeneManagerListener mListener;

    public void setFrameStatusListener(SeneManagerListener listener){
        mListener = listener;
    }

    public boolean screenToJpg(String filepath){
        // The selector outline is hidden and the item manager told to capture before rendering, so
        // the saved picture shows only scene content.
        startCapturing();
        mSceneLayout.setDrawingCacheEnabled(true);
        mSceneLayout.buildDrawingCache(true);
        // Renders mSceneLayout into its drawing cache; a null cache would throw inside the try and
        // also make the method return false.
        Bitmap b = mSceneLayout.getDrawingCache();

        File fileCacheItem = new File(filepath);
        OutputStream out = null;
        boolean isSuccess = true;
        try {
            fileCacheItem.createNewFile();
            out = new FileOutputStream(fileCacheItem);
            // Writes at JPEG quality 100; any exception while creating or writing the file, or an
            // IOException on close, makes the result false.
            b.compress(Bitmap.CompressFormat.JPEG, 100, out);

        } catch (Exception e) {
            e.printStackTrace();
            isSuccess = false;
        } finally {
            try {
                if (out != null) out.close();
            } catch (IOException e) {
                e.printStackTrace();
                isSuccess = false;
            }
        }
        // The cache is released and capture ended on both success and failure, so the selector and
        // items come back either way.
        mSceneLayout.destroyDrawingCache();
        mSceneLayout.setDrawingCacheEnabled(false);
        endCapturing();
        return isSuccess;
    }

    /**
     * Writes into the public Pictures directory under the album name from resources, with a
     * generated file name plus ".jpg"; returns that path on success and null when screenToJpg
     * fails.
     */
    public String saveToGallery() {
        String albumName=mMainActivity.getResources().getString(R.string.albume_name);
        File pathFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES+"/"+albumName);
        if(!pathFile.exists())pathFile.mkdirs();
        String filePath = pathFile.getAbsolutePath() + "/"+ CommonUtil.generateImageFileName()+".jpg";
        if(screenToJpg(filePath)) notifyImageAdded(filePath);
        else filePath=null;
        return filePath;
    }

    /**
     * Broadcasts a media-scanner request for the file's URI so the system media store picks up the
     * new image.
     */
    private void notifyImageAdded(String filePath){
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(filePath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        mMainActivity.sendBroadcast(mediaScanIntent);
    }

    VideoModule mVideoModule;

    public VideoModule getVideoModule(){return mVideoModule;}

    /**
     * The activity's content view must already be inflated, since every layer is found with
     * findViewById.
     */
    public SceneManager(MainActivity activity) {
        mMainActivity = activity;
        mMainLayout = activity.findViewById(R.id.main_layout);
        mSceneLayout = activity.findViewById(R.id.scene_layout);
        mSelectLayout = activity.findViewById(R.id.select_layout);
        mRectLayout = activity.findViewById(R.id.rect_layout);
        mBubbleLayout = activity.findViewById(R.id.bubble_layout);
        mMaskLayout = activity.findViewById(R.id.mask_layout);
        mDrawLayout = activity.findViewById(R.id.draw_layout);

        // This object serves as both the plain and the double-tap listener of one GestureDetector.
        mGestureDetector = new GestureDetector(mMainActivity,this);
        mGestureDetector.setOnDoubleTapListener(this);
        mScaleDetector = new ScaleGestureDetector(mMainActivity,this);
        mRotationDetector = new RotationGestureDetector(this);

        mCartoonItemManager = new CartoonItemManager(mMainActivity,mSceneLayout);
        // Publishes the item manager through the static field CartoonItem.mMANAGER; constructing
        // another SceneManager replaces it.
        CartoonItem.mMANAGER = mCartoonItemManager;

        mDrawingManager = new DrawingManager((DrawingView)activity.findViewById(R.id.draw_view));

        // Camera View
        mVideoModule = new VideoModule();
        // The preview view lives in mMainLayout; adjustVideoToActiveFrame later moves it over the
        // active frame or hides it.
        mVideoModule.init(mMainActivity,mMainLayout);
    }

    /**
     * Needs mSceneLayout already measured so getWidth is not zero; subtracting 80 leaves the
     * 40-pixel left margin used as mStartX plus an equal right one, so a width of 1080 gives 1000.
     */
    public void loadFrameInfo(int screenYOffset) {
        mScreenYOffset = screenYOffset;
        mParentWidth = mSceneLayout.getWidth() - 80;
        mParentHeight = mMainLayout.getLayoutParams().height;
        mFrameInfo = new FrameInfo(mMainActivity);

    }

    public int getStartX() { return mStartX; }
    public int getStartY() { return mStartY; }

    public void setFrame(int index) {
        // Clearing frames, items and touch rectangles first means each call rebuilds the page from
        // nothing.
        mIsCapturing = false;
        mFrameList.clear();
        mCartoonItemManager.removeAll();

        mRectLayout.removeAllViews();

        FrameLayout selectFrame = (FrameLayout)mMainActivity.findViewById(R.id.select_layout);
        FrameLayout bubbleFrame = (FrameLayout)mMainActivity.findViewById(R.id.bubble_layout);


        selectFrame.removeAllViews();

        FrameInfo.Scale scale = mFrameInfo.getScale(index);
        FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) mSceneLayout.getLayoutParams();
        // A square template fills the usable width and centres vertically: width 1000 and height
        // 1400 give a 1000 by 1000 scene at Y 200.
        if (scale.x == 1) {
            mStartX = 40;
            layout.width = mParentWidth;
            layout.height = mParentWidth;
            mStartY = (mParentHeight - layout.height)/2;
        }
        else {
            // Otherwise the scene is 3:4 portrait, clamped by height: width 1000 and height 1200
            // give 1333, clamped to 1200 tall and 900 wide, centred at X (1000-900)/2+40 = 90 with
            // Y 0.
            float sw = mParentWidth;
            float sh = mParentWidth * (4.0F / 3.0F);
            if (sh > mParentHeight) {
                sh = mParentHeight;
                sw = sh * 0.75F;
            }
            mStartX = 40;
            mStartY = 0;
            layout.width = (int)sw;
            layout.height = (int)sh;
            if (sw < mParentWidth)  mStartX = (mParentWidth - layout.width)/2 + 40;
            if (sh < mParentHeight)mStartY = (mParentHeight - layout.height)/2;
        }
        layout.setMargins(mStartX, mStartY, 0, 0);
        mSceneLayout.setLayoutParams(layout);

        // The draw, rect, select, bubble and mask layers take the scene's size with zero margins,
        // so child coordinates in every layer match scene coordinates.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)mDrawLayout.getLayoutParams();
        lp.width = layout.width;
        lp.height = layout.height;
        lp.setMargins(0,0,0,0);
        mDrawLayout.setLayoutParams(lp);
        // The drawing manager gets the scene's on-screen origin because it receives
        // screen-relative points from onTouchEvent and onImageTouch.
        mDrawingManager.init(layout.width,layout.height,mStartX,mScreenYOffset + mStartY);


        FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams)mRectLayout.getLayoutParams();
        flp.width = layout.width;
        flp.height = layout.height;
        flp.setMargins(0,0,0,0);
        mRectLayout.setLayoutParams(flp);

        FrameLayout.LayoutParams slp = (FrameLayout.LayoutParams)mSelectLayout.getLayoutParams();
        slp.width = layout.width;
        slp.height = layout.height;
        slp.setMargins(0,0,0,0);
        // The select layout, bubble layout and mask layout all share the one slp params object.
        selectFrame.setLayoutParams(slp);
        bubbleFrame.setLayoutParams(slp);

        mMaskLayout.setLayoutParams(slp);

        // Make each frame's rectangle
        Rect[] rectFrame = mFrameInfo.getFrameRect(index, flp.width, layout.height);
        // Rectangles are in scene coordinates, and loop index i becomes both the frame's id and
        // its position in mFrameList.
        for (int i = 0; i < rectFrame.length; i ++) {
            OneFrameLayout nLayout = new OneFrameLayout(mMainActivity, i, rectFrame[i]);
            OneFrameView nView = nLayout.getView();

            nView.setOnCheckTouchEventListener(new OneFrameView.OnCheckTouchEventListener() {
                @Override
                public boolean onCheckTouchEvent(int x, int y) {
                    // Items get the tap first; if one takes it, all frame views are disabled so
                    // later touches reach the item, otherwise the frame under the point becomes
                    // active.
                    if(mListener!=null)mListener.onSingleTap();
                    boolean rt = mCartoonItemManager.onSingleTapConfirmed(x,y);
                    if(rt){
                        for (OneFrameLayout l : mFrameList)l.getView().setEnabled(false);
                    }
                    else{
                        checkActiveFrame(x, y);
                    }
                    return rt;
                }});
            nView.setOnEffectLoadEventListener(mMainActivity);
            nView.setOnTouchListener(this);
            mRectLayout.addView(nLayout);
            mFrameList.add(nLayout);
        }

        // At least one rectangle is required, since frame 0 is then read directly.
        setActiveFrameIndex(0);
        mFrameList.get(0).getView().setCurrentEffectIndex(mMainActivity.getCurrentEffectIndex());
        adjustVideoToActiveFrame();

        // The selector view is created once and added again after selectFrame.removeAllViews on
        // each rebuild.
        if(mFrameSelectView==null)mFrameSelectView = new FrameSelectView(mMainActivity);
        selectFrame.addView(mFrameSelectView);
        setFrameSelectVisible(true);
        adjustFrameSelectView();
    }

    /**
     * Moves the selection outline onto the active frame; skipped before the selector exists or
     * while the index is invalid.
     */
    private void adjustFrameSelectView(){
        if (checkActiveFrameIndexValidate() && mFrameSelectView != null) {
            Rect r = getActiveFrameRect();
            mFrameSelectView.setPositionRect(r);
        }
    }

    /**
     * True as soon as any frame holds an image, so an empty page cannot be saved.
     */
    public boolean canSaved(){
        boolean rt = false;
        for(OneFrameLayout l:mFrameList){
            if(l.getView().getOriginalBitmap()!=null){
                rt=true;
                break;
            }
        }
        return rt;
    }

    public void addSpeechBubble(Bitmap bitmap) {
        addCartoonItem(bitmap, true);
    }

    public void addImageClip(Bitmap bitmap) {
        addCartoonItem(bitmap, false);
    }

    /**
     * The item is centred in the parent area rather than the scene: a 200 by 100 bitmap with a
     * 1000 by 1400 parent gives rect (400, 650, 600, 750).
     */
    private void addCartoonItem(Bitmap bitmap, boolean isBubble) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int lX = mParentWidth / 2 - width / 2;
        int rX = lX + width;
        int uY = mParentHeight / 2 - height / 2;
        int dY = uY + height;

        // clip location
        Rect r = new Rect(lX, uY, rX, dY);

        // create clip manage
        CartoonItem item = isBubble ? new CI_SpeechBubble(mMainActivity, r, mBubbleLayout) : new CI_Image(mMainActivity, r, mBubbleLayout);

        // set bitmap
        item.setImageBitmap(bitmap);

        // Frame views are disabled so touches reach the new item rather than a frame.
        for(OneFrameLayout l:mFrameList){
            l.getView().setEnabled(false);
        }
        boolean doesActivate = true;
        // In drawing mode the item is added disabled and not activated, matching setTouchMode's
        // disabling of all items.
        if(mTouchMode==TOUCH_MODE_DRAW){
            item.enable(false);
            doesActivate=false;
        }
        mCartoonItemManager.addImageClip(item,doesActivate);
    }

    public OneFrameView getActiveFrameView(){
        return !checkActiveFrameIndexValidate() ? null:mFrameList.get(mActiveFrameIndex).getView();
    }

    /**
     * Replaces the active frame's speed-line mask; an index of -1 only removes it.
     */
    public void setMaskEffect(int speedLineIndex){
        CommonUtil.log("AFI:"+mActiveFrameIndex);
        if(mActiveFrameIndex==NO_ACTIVE_FRAME)return;

        mCartoonItemManager.removeMaskEffect(mFrameList.get(mActiveFrameIndex));
        if(speedLineIndex==-1)return;

        Rect rect = mFrameList.get(mActiveFrameIndex).getRect();
        CI_MaskEffect item = new CI_MaskEffect(mMainActivity,speedLineIndex, mActiveFrameIndex,rect, mMaskLayout);
        Drawable d;
        // The old mask is already removed, so if the asset fails to open the frame is left with no
        // mask.
        try {
            String fileName = CommonUtil.getAssetImageName("speedline",speedLineIndex);
            InputStream ims = mMainActivity.getAssets().open(fileName);
            d = Drawable.createFromStream(ims, null);
            ims.close();
            item.setImageDrawable(d);
        }catch (IOException e) {
            return;
        }
        mCartoonItemManager.addMask(item);
    }

    private boolean checkActiveFrameIndexValidate() {
        return (mActiveFrameIndex >= 0 && mActiveFrameIndex < mFrameList.size());
    }

    /**
     * Returns -1 when no valid frame is active, otherwise the item manager's mask index for that
     * frame.
     */
    public int getActiveFrameMaskIndex(){
        return !checkActiveFrameIndexValidate() ? -1:mCartoonItemManager.getMaskIndex(mActiveFrameIndex);
    }

    /**
     * An out-of-range row falls back to frame 0 when frames exist, so row 5 with 3 frames selects
     * 0; with an empty list the index stays invalid and no listener is called.
     */
    public void setActiveFrameIndex(int row) {
        mActiveFrameIndex = row;
        if (!checkActiveFrameIndexValidate()) {
            if (mFrameList.size() < 1) return;
            mActiveFrameIndex = 0;
        }
        if (mListener != null){
            OneFrameView activeView = getActiveFrameView();
            if(activeView!=null)
                mListener.onActiveFrameChanged(activeView);
        }
        adjustFrameSelectView();
    }

    /**
     * Ignored when no valid frame is active, like the contrast setter below.
     */
    public void setActiveFrameEffectIndex(int effectIdx){
        if(checkActiveFrameIndexValidate()){
            mFrameList.get(mActiveFrameIndex).getView().setCurrentEffectIndex(effectIdx);
        }
    }
    public void setActiveFrameContrast(int contrast){
        if (checkActiveFrameIndexValidate())
            mFrameList.get(mActiveFrameIndex).getView().setCurrentContrast(contrast);
    }


    /**
     * A gallery image clears the active view's front flag before the bitmap is stored.
     */
    public void setActiveFrameBitmap(Bitmap bitmap, boolean isGallery,boolean isFront) {
        if(isGallery)mFrameList.get(mActiveFrameIndex).getView().setFrontFlag(false);
        if (checkActiveFrameIndexValidate()) {
            // runOnUiThread runs this at once on the UI thread and posts it otherwise; the zero
            // rect hides the preview now that the frame has a picture.
            mMainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mIsCameraRunning=false;
                    mVideoModule.setEffectViewLayout(new Rect(0,0,0,0));
                }
            });

            OneFrameLayout nLayout = mFrameList.get(mActiveFrameIndex);
            nLayout.setBitmap(bitmap, isFront);
            // The frame takes the activity's current effect, then goNextFrame may move the preview
            // to the following empty frame.
            nLayout.getView().setCurrentEffectIndex(mMainActivity.getCurrentEffectIndex());
            goNextFrame();
        }
    }

    /**
     * Does no index check, so callers must hold a valid active index.
     */
    public Rect getActiveFrameRect(){
        return mFrameList.get(mActiveFrameIndex).getRect();
    }

    private void startCapturing() {
        setFrameSelectVisible(false);
        mCartoonItemManager.startCapturing();
    }

    private void endCapturing() {
        setFrameSelectVisible(true);
        mCartoonItemManager.endCapturing();
    }

    /**
     * Converts raw event coordinates to scene coordinates: event (300, 500) with mStartX 40,
     * offset 100 and mStartY 200 gives (260, 200).
     */
    private Point adjustPosition(MotionEvent e) {
        return new Point((int)e.getX() - mStartX, (int)e.getY() - mScreenYOffset - mStartY);
    }

    /**
     * The preview covers the active frame only while that frame has no image, and mIsCameraRunning
     * is true only in that case; a zero rect hides it.
     */
    private  void adjustVideoToActiveFrame(){
        mIsCameraRunning=false;
        if(mActiveFrameIndex ==NO_ACTIVE_FRAME)return;

        OneFrameLayout nLayout = mFrameList.get(mActiveFrameIndex);
        Rect rect = nLayout.getRect();
        OneFrameView frameView = nLayout.getView();
        if(frameView.getOriginalBitmap()==null){
            mVideoModule.setEffectViewLayout(rect);
            mVideoModule.setEffectIndex(frameView.getCurrentEffectIndex());
            mIsCameraRunning=true;
        }else{
            mVideoModule.setEffectViewLayout(new Rect(0,0,0,0));
        }

    }

    /**
     * Clearing the bitmap makes the frame empty again, so adjustVideoToActiveFrame puts the live
     * preview back over it.
     */
    public void removeActiveFrameImage(){
        if (checkActiveFrameIndexValidate()) {
            mFrameList.get(mActiveFrameIndex).setBitmap(null, false);
            adjustVideoToActiveFrame();
            if (mListener != null) mListener.onImageRemoved();
        }
    }

    /**
     * Returns true and asks for confirmation when the active frame has an image, false when it is
     * empty, and true with no dialog when no frame is valid; the answer arrives in
     * onUserInterfaceResult.
     */
    public boolean checkFrameBitmapValid(){
        boolean rt=true;
        if (checkActiveFrameIndexValidate()) {
            OneFrameLayout nLayout = mFrameList.get(mActiveFrameIndex);
            if (nLayout.getView().getOriginalBitmap() != null) {
                mMainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UserInterface.DialogBox(
                            UserInterface.DLG_TYPE_CONFIRM,
                            RESULT_CONFIRM_NEW_IMAGE,
                            mMainActivity,
                            "Notice",
                            mMainActivity.getResources().getString(R.string.is_image_change),
                            SceneManager.this
                        );
                    }
                });
            } else {
                rt=false;
            }
        }
        return rt;
    }

    /**
     * Stores whether the video module uses the front camera on the active frame's view.
     */
    public void setFrontFlag(){
        if (checkActiveFrameIndexValidate()) {
            OneFrameLayout activeLayout = mFrameList.get(mActiveFrameIndex);
            activeLayout.getView().setFrontFlag(mVideoModule.isFrontCamera());
        }
    }

    /**
     * An invalid index falls back to frame 0; an empty frame starts a capture, and a filled one
     * asks before replacing its image.
     */
    public void takePicture() {
        if (!checkActiveFrameIndexValidate()) {
            if (mFrameList.size() <= 0) return;
            setActiveFrameIndex(0);
        }
        OneFrameLayout activeLayout = mFrameList.get(mActiveFrameIndex);
        if (activeLayout.getView().getOriginalBitmap() == null) {
            setFrontFlag();
            mVideoModule.takePicture();

        } else {   // Active frame has image
            UserInterface.DialogBox(
                    UserInterface.DLG_TYPE_CONFIRM,
                    RESULT_CONFIRM_NEW_IMAGE,
                    mMainActivity,
                    "Notice",
                    mMainActivity.getResources().getString(R.string.is_image_change),
                    this
            );
        }
    }

    /**
     * Moves only to the next frame and only if it is empty, stopping at the last: with 3 frames
     * and frame 1 active, frame 2 becomes active if empty, but a filled frame 2 leaves frame 1
     * active and nothing is skipped.
     */
    public void goNextFrame(){
        if(mActiveFrameIndex<0 || mActiveFrameIndex >=mFrameList.size()-1)return;
        CommonUtil.log("GO NEXT:"+mActiveFrameIndex);
        OneFrameLayout nextLayout = mFrameList.get(mActiveFrameIndex+1);
        if( nextLayout.getView().getOriginalBitmap() == null){
            int effectIndex = mMainActivity.getCurrentEffectIndex();
            nextLayout.getView().setCurrentEffectIndex(effectIndex);
            setActiveFrameIndex(mActiveFrameIndex + 1);
            adjustVideoToActiveFrame();
        }
    }

    /**
     * The first rectangle containing the point wins; frames scanned before it are disabled and
     * frames after it stay as they were.
     */
    public int checkActiveFrame(int xPos, int yPos) {
        int i = 0;
        for (OneFrameLayout item : mFrameList) {
            Rect rect = item.getRect();
            if (!rect.contains(xPos, yPos)) {
                item.getView().setEnabled(false);
                ++i;
            } else {
                setActiveFrameIndex(i);
                adjustVideoToActiveFrame();
                item.getView().setEnabled(true);
                mCartoonItemManager.deactivateAll();
                return i;
            }
        }
        // With any frames present, setActiveFrameIndex turns -1 into 0. A miss therefore selects
        // frame 0 yet still returns -1, and the camera preview follows it there.
        setActiveFrameIndex(NO_ACTIVE_FRAME);
        adjustVideoToActiveFrame();
        return NO_ACTIVE_FRAME;
    }

    /**
     * Consumes touches only in drawing mode, turning view-local points into screen-relative ones
     * by adding the frame margin, scene margin and screen offset, the origin given to
     * DrawingManager.init.
     */
    @Override
    public boolean onImageTouch(View v, MotionEvent event) {
        if(mTouchMode==TOUCH_MODE_NORMAL)return false;

        OneFrameLayout frameLayout = (OneFrameLayout)v.getParent();
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)frameLayout.getLayoutParams();
        float x = event.getX() + lp.leftMargin + mStartX;
        float y = event.getY() + lp.topMargin + mStartY + mScreenYOffset;
        mDrawingManager.onUserTouch(event.getAction(),x,y);
        return true;
    }

    /**
     * Drawing mode passes raw points straight through; otherwise the scale and gesture detectors
     * see an event only when the rotation detector returns true, and ACTION_UP clears the items'
     * touch state.
     */
    public void onTouchEvent(MotionEvent event) {
        if(mTouchMode==TOUCH_MODE_DRAW) {
            mDrawingManager.onUserTouch(event.getAction(), event.getX(), event.getY());
        }
        else{
            if (mRotationDetector.onTouchEvent(event)) {
                if(event.getAction() == MotionEvent.ACTION_UP)mCartoonItemManager.clearTouchEvent();
                mScaleDetector.onTouchEvent(event);
                mGestureDetector.onTouchEvent(event);
            }
        }
    }

    /**
     * Returns the inverse of the item result, unlike the frame view callback in setFrame, which
     * returns it unchanged.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if(mListener!=null)mListener.onSingleTap();
        Point p = adjustPosition(e);
        boolean rt = mCartoonItemManager.onSingleTapConfirmed(p.x,p.y);
        if(rt){
            for(OneFrameLayout l:mFrameList)l.getView().setEnabled(false);
        }
        else{
            checkActiveFrame(p.x, p.y);
        }
        return !rt;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * Drags items by the scroll distance truncated to whole pixels, with the position in scene
     * coordinates; always reports the event as handled.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        Point p = adjustPosition(e2);
        mCartoonItemManager.onScroll(p.x, p.y,(int)distanceX,(int)distanceY);
        return true;
    }

    /**
     * Forwards the long-press point in scene coordinates to the item manager.
     */
    @Override
    public void onLongPress(MotionEvent e) {
        Point p = adjustPosition(e);
        mCartoonItemManager.onLongPress(p.x, p.y);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    /**
     * Ok confirms replacement: the image is cleared, which puts the live preview back over
     * the frame, and the filter and contrast display is refreshed.
     */
    @Override
    public void onUserInterfaceResult(int resultCode, int buttonId) {
        if (resultCode == RESULT_CONFIRM_NEW_IMAGE && buttonId == UserInterface.DLG_RESULT_OK) {
            removeActiveFrameImage();
            mMainActivity.setFilterContrastDisplay();
        }
    }

    /**
     * Passes the detector's current angle straight to the item manager.
     */
    @Override
    public void OnRotation(RotationGestureDetector rotationDetector) {
        float angle = rotationDetector.getAngle();
        mCartoonItemManager.onRotation(angle);
    }

    /**
     * Clamps the factor to the range 0.1 to 5, so 7 becomes 5; returning true makes the detector
     * treat each factor as handled and measure the next from this event.
     */
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float scaleFactor = Math.max(0.1f, Math.min(detector.getScaleFactor(), 5.0f));
        if(mCartoonItemManager.onScale(scaleFactor)){}
        return true;
    }

    /**
     * Stores the gesture focus in raw view coordinates, without adjustPosition, as the base for
     * later onScale calls.
     */
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        mIsUserScaling = true;
        mCartoonItemManager.setBaseScalePosition((int)detector.getFocusX(), (int)detector.getFocusY());
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        mIsUserScaling = false;
    }
}
