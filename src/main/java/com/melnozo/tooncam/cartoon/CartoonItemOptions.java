/*
 * Abstract Parcelable base that holds an image index and a position rectangle, set and read
 * through plain accessors. setPositionRect keeps the caller's Rect object itself, so later changes
 * to that Rect show through getPositionRect.
 */
package com.melnozo.tooncam.cartoon;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

public abstract class CartoonItemOptions implements Parcelable {
    protected int mImageIndex;
    protected Rect mPositionRect;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
    public CartoonItemOptions() {
    }

    public void setImageIndex(int index) {
        this.mImageIndex = index;
    }

    public void setPositionRect(Rect rect) {
        this.mPositionRect = rect;
    }

    public int getImageIndex() {
        return mImageIndex;
    }

    public Rect getPositionRect() {
        return mPositionRect;
    }
}
