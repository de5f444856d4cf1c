/*
 * Describes one sidebar entry: icons for selected and unselected state, an optional icon for child
 * mode, a colour, and a parent-mode flag chosen at construction.
 */
package com.mirelio.application.models;

import com.mirelio.application.R;

public class SideBarItem {

    private int mResId, mChildModeResId, mOffResId, mColor;
    private boolean parentMode;

    public SideBarItem(int mResId, int mOffResId, int mChildModeResId, int mColor, boolean parentMode) {
        this.mResId = mResId;
        this.mOffResId = mOffResId;
        this.mChildModeResId = mChildModeResId;
        this.mColor = mColor;
        this.parentMode = parentMode;
    }

    /**
     * Child mode wins over selection only when a child-mode icon exists, which is marked by a
     * value of 0 or more; a negative value falls back to the selected or unselected icon.
     */
    public int getResId(boolean isSelected, boolean childmode) {
        if (childmode && mChildModeResId >= 0) {
            return mChildModeResId;
        }
        return isSelected ? mResId : mOffResId;
    }

    public int getColor(boolean isSelected) {
        // An unselected item gets the transparent colour resource, not its own colour.
        return isSelected ? mColor : R.color.transparent;
    }

    public boolean getParentMode(){
        return parentMode;
    }

}
