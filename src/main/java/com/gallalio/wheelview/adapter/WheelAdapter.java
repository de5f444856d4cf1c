/*
 * Supplies a wheel view with its item count and each index's item and drawable.
 */
package com.gallalio.wheelview.adapter;

import android.graphics.drawable.Drawable;

public interface WheelAdapter {

    int getCount();
    Object getItem(int index);
    Drawable getDrawable(int index);

}
