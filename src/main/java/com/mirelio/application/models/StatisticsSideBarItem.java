/*
 * Holds the pair of icon resource ids for a statistics sidebar entry, one for on and one for off;
 * both can be swapped after construction.
 */
package com.mirelio.application.models;

public class StatisticsSideBarItem {
    private int mOnResId, mOffResId;

    public StatisticsSideBarItem(int onResId, int offResId) {
        this.mOnResId = onResId;
        this.mOffResId = offResId;
    }

     public void setOnResId(int onResId) {
        this.mOnResId = onResId;
    }

    public int getOnResId(){
        return mOnResId;
    }

    public void setOffResId(int offResId) {
        this.mOffResId = offResId;
    }

    public int getOffResId(){
        return mOffResId;
    }
}
