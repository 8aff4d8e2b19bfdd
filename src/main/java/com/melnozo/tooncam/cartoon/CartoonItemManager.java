/*
 * Owns every cartoon item in one list and routes selection and gestures to the current item, which
 * it tracks by list index. Clips and speech bubbles live in the bubble layout with a shared focus
 * frame, and masks live in the mask layout; list order sets hit-test priority, with the last added
 * checked first. A touch picks the current item through checkTouchPositionInItems; scroll, scale
 * and rotation then act on it, and a confirmed delete dialog removes it. The capture calls hide
 * the buttons and borders of all items through the static flag.
 */
package com.melnozo.tooncam.cartoon;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

import com.melnozo.tooncam.R;
import com.melnozo.tooncam.UserInterface;

import java.util.ArrayList;

public class CartoonItemManager implements UserInterface.ResultListener {
	public final static int ITEM_DELETE_CONFIRM_RESULT = 10001;
	public final static int NO_ITEM_SELECTED = -1;
	
	/**
	 * Starts at NO_ITEM_SELECTED; checkCurrentItemIndex also clears it once it falls outside the
	 * list.
	 */
	int mCurrentItemIndex = NO_ITEM_SELECTED;
	int mBaseScaleX;
	int mBaseScaleY;
	
	FocusFrame mFocusFrame;
	Context mContext;
	ArrayList<CartoonItem> mItemList;
	
	FrameLayout mBubbleLayout;
	FrameLayout mMaskLayout;
	
	/**
	 * The context must be an Activity whose view tree holds bubble_layout and mask_layout; the
	 * focus frame becomes the bubble layout's first child.
	 */
	public CartoonItemManager(Context context, FrameLayout parent) {
		mContext = context;
		mBubbleLayout = (FrameLayout)((Activity)mContext).findViewById(R.id.bubble_layout);
		mMaskLayout = (FrameLayout)((Activity)mContext).findViewById(R.id.mask_layout);
		mItemList = new ArrayList<CartoonItem>();
		
		mFocusFrame = new FocusFrame(context);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(200, 200);
		mFocusFrame.setLayoutParams(layoutParams);
		mBubbleLayout.addView(mFocusFrame);
	}
	
	public void startCapturing() {
		for (CartoonItem item : mItemList) {
			item.startCapturing();
		}
		// The flag is static, so it hides the border of every item at once.
		CartoonItem.IS_CAPTURING = true;
	}
	
	public void endCapturing() {
		for (CartoonItem item : mItemList) {
			item.endCapturing();
		}
		CartoonItem.IS_CAPTURING = false;
	}
	
	/**
	 * True only when an item is selected and its index lies inside the list; a stale index is
	 * reset along the way.
	 */
	private boolean checkCurrentItemIndex() {
		boolean ret = false;
		if (mCurrentItemIndex != NO_ITEM_SELECTED) {
			if (mCurrentItemIndex >= 0 && mCurrentItemIndex < mItemList.size()) {
				ret = true;
			} else {
				mCurrentItemIndex = NO_ITEM_SELECTED;
				ret = false;
			}
		}
		return ret;
	}
	
	public int getItemCount() {
		return mItemList.size();
	}
	/**
	 * index must be valid: the previous item is deactivated first, and the list lookup then throws
	 * for an index outside the list.
	 */
	public void setCurrentItemIndex(int index) {
		if (checkCurrentItemIndex()) {
			mItemList.get(mCurrentItemIndex).setActive(false);
		}
		mCurrentItemIndex = index;

		CartoonItem item = mItemList.get(mCurrentItemIndex);
		item.setActive(true);
	}
	
	public CartoonItem getCurrentItem() {
		if (checkCurrentItemIndex() == false) {
			return null;
		} else {
			return mItemList.get(mCurrentItemIndex);			
		}
	}
	public void setBaseScalePosition(int x, int y) {
		mBaseScaleX = x;
		mBaseScaleY = y;
	}
	
	/**
	 * The item becomes current only when isFocus is set and it can take focus.
	 */
	public void addImageClip(CartoonItem item, boolean isFocus) {
		mItemList.add(item);
		mBubbleLayout.addView(item);
		if (isFocus) {
			setCurrentItem(item);
		}
	}

	public void addMask(CI_MaskEffect mask) {
		mItemList.add(mask);
		mMaskLayout.addView(mask);
	}
	
	public void removeAll() {
		mItemList.clear();
		mBubbleLayout.removeAllViews();
		mMaskLayout.removeAllViews();
		// removeAllViews also removed the focus frame, so it is added back.
		mBubbleLayout.addView(mFocusFrame);
		mCurrentItemIndex = NO_ITEM_SELECTED;
	}

	// Coordinates outside every item deactivate them all
	public void deactivateAll() {
		checkTouchPositionInItems(-100000, -100000);
	}

	public void clearTouchEvent() {
		for (CartoonItem item : mItemList) {
			item.clearTouchEvent();
		}
	}

	public void removeCurrentItem() {
		if (checkCurrentItemIndex()) {
			CartoonItem item = mItemList.get(mCurrentItemIndex);
			mItemList.remove(mCurrentItemIndex);
			if (item.getType() == CartoonItem.Type.MASK_EFFECT) {
				mMaskLayout.removeView(item);				
			} else {
				mBubbleLayout.removeView(item);
			}
			mCurrentItemIndex = NO_ITEM_SELECTED;
		}
	}
	
	/**
	 * Disabling also sets the capture flag, so disabled items show no selection border.
	 */
	public void enableAll(boolean enable) {
		CartoonItem.IS_CAPTURING = !enable;
		for (CartoonItem item : mItemList) {
			item.enable(enable);
		}
	}
	
	public int getMaskIndex(int position) {
		for (CartoonItem item : mItemList) {
			if (item.getType() == CartoonItem.Type.MASK_EFFECT) {
				CI_MaskEffect mask = (CI_MaskEffect)item;	
				if (mask.getOwnerLayoutIndex() == position) {
					return mask.getMaskIndex();
				}
			}
		}		
		// Returns -1 when no mask belongs to that layout; only the first match counts.
		return -1;
	}

    /**
     * Removes at most one mask owned by ofl. The break is needed because removing from the list
     * inside the for-each would otherwise fail on the next iteration. A null current item gives
     * indexOf -1, which equals NO_ITEM_SELECTED.
     */
    public void removeMaskEffect(OneFrameLayout ofl) {
        CartoonItem current = getCurrentItem();
        for (CartoonItem item : mItemList) {
            if (item.getType() == CartoonItem.Type.MASK_EFFECT) {
                CI_MaskEffect mask = (CI_MaskEffect)item;
                if (mask.getOwnerLayoutIndex() == ofl.getIndex()) {
                    mItemList.remove(mask);
                    mMaskLayout.removeView(mask);
                    // The current item keeps its place in the shorter list.
                    mCurrentItemIndex = mItemList.indexOf(current);
                    break;
                }
            }
        }
    }

	/**
	 * Deactivates every item before addedItem and selects addedItem if it can take focus. When it
	 * can't, or isn't in the list, every active item is deactivated and the selection index stays
	 * as it was.
	 */
	public void setCurrentItem(CartoonItem addedItem) {
		int index = 0;
		for (CartoonItem item : mItemList) {
			if (item == addedItem) {
				if (item.canFocus()) {
					setCurrentItemIndex(index);
					return;
				}
			} else {
				if (item.isActive()) {
					item.setActive(false);
				}
			}
			index++;
		}
	}
	
	/**
	 * Scans from the top: the first focusable item containing the point becomes current and its
	 * index is returned, while masks under the point are passed over. An active item that no
	 * longer contains the point is deactivated, unless it is mid-rotation; then its index is
	 * returned so the rotation carries on. With no hit, the focus frame is cleared and
	 * NO_ITEM_SELECTED is returned.
	 */
	public int checkTouchPositionInItems(int x, int y) {
		int size = mItemList.size();
		// Topmost items are checked first
		for (int i = size - 1; i >= 0; --i) {
			CartoonItem item = mItemList.get(i);
			
			if (item.getPositionRect().contains(x, y)) {
				if (item.canFocus()) {
					setCurrentItemIndex(i);
					return i;
				}
			} else {
				if (item.isActive()) {
					if (item.isRotation()) {
						return i;
					}

					item.setActive(false);
				}
			}
		}

		mFocusFrame.fitToTarget(null, 0.0f);
		mCurrentItemIndex = NO_ITEM_SELECTED;
		return NO_ITEM_SELECTED;
	}
	
	public boolean onSingleTapConfirmed(int x, int y) {
		int index = checkTouchPositionInItems(x, y);	
		return (index != NO_ITEM_SELECTED);
	}

	public boolean onScroll(int x, int y, int sx, int sy) {
		if (checkCurrentItemIndex() == false) {
			return false;
		}
		CartoonItem item = mItemList.get(mCurrentItemIndex);
		
		// A drag goes to rotation first; only when the item is not rotating does it move by the
		// scroll distances sx and sy.
		if (item.rotation(x, y, sx, sy) == false) {
			item.move(sx, sy);
		}

		return true;
	}
	
	public boolean onScale(float scale) {
		if (checkCurrentItemIndex() == false) {
			return false;
		}

		CartoonItem item = mItemList.get(mCurrentItemIndex);
		item.scale(scale, true);
		return true;
	}
	
	public boolean onLongPress(int x, int y) {
		int index = checkTouchPositionInItems(x, y);
		return (index != NO_ITEM_SELECTED);
	}

	public boolean onRotation(float angle) {
		if (checkCurrentItemIndex() == false) {
			return false; 
		}

		CartoonItem item = mItemList.get(mCurrentItemIndex);
		// angle is the total turn since the gesture began, added to the base angle that
		// clearTouchEvent fixed: base 30 and angle -45 give -15, which is stored as 345.
		item.rotate(item.mBaseAngle + angle);
		return true;
	}
	
	@Override
	public void onUserInterfaceResult(int requestCode, int result) {
		if (requestCode == ITEM_DELETE_CONFIRM_RESULT) {
			if (result == UserInterface.DLG_RESULT_OK) {
				removeCurrentItem();
			}
		}
	}
}
