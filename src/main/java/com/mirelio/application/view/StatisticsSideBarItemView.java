package com.mirelio.application.view;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mirelio.application.R;
import com.mirelio.application.models.StatisticsSideBarItem;

/**
 * One row of the statistics side bar: the menu picture of a child's avatar, lit when that child's
 * statistics are the ones shown.
 */
public class StatisticsSideBarItemView extends LinearLayout {

    private ImageView mImage;

    public StatisticsSideBarItemView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.statistics_side_bar_item, this, true);
        mImage = (ImageView) findViewById(R.id.statistics_side_bar_item_image);
        setGravity(Gravity.CENTER);
        int padding = getResources().getDimensionPixelSize(R.dimen.statistics_side_bar_item_padding);
        setPadding(padding, padding, padding, padding);
        // The row itself must not take focus, the list handles the clicks
        setFocusable(false);
    }

    public void bind(StatisticsSideBarItem item, boolean selected) {
        mImage.setImageResource(selected ? item.getOnResId() : item.getOffResId());
    }
}
