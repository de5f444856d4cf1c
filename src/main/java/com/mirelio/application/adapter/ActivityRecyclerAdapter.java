/*
 * Shows BookActivity items as ActivityView rows, giving each row an arrow drawable and a
 * background of the same colour picked at random on every bind.
 */
package com.mirelio.application.adapter;

import android.content.Context;
import android.view.ViewGroup;

import com.mirelio.application.R;
import com.mirelio.application.models.BookActivity;
import com.mirelio.application.view.ActivityView;
import com.mirelio.application.view.ViewWrapper;

import java.util.Random;

public class ActivityRecyclerAdapter extends RecyclerViewAdapterBase<BookActivity, ActivityView> {

	/**
	 * arrows and backgroundsDetails are parallel arrays: one index selects a matching colour from
	 * both, so they must keep the same length and order.
	 */
	private static final int[] arrows = {
			R.drawable.arrow_blue_right,
			R.drawable.arrow_green_right,
			R.drawable.arrow_orange_right,
			R.drawable.arrow_pink_right,
			R.drawable.arrow_purple1_right,
			R.drawable.arrow_purple2_right,
			R.drawable.arrow_red_right,
			R.drawable.arrow_yellow_right };

	private static final int[] backgroundsDetails = {
			R.drawable.rounded_bg_blue,
			R.drawable.rounded_bg_green,
			R.drawable.rounded_bg_orange,
			R.drawable.rounded_bg_pink,
			R.drawable.rounded_bg_purple,
			R.drawable.rounded_bg_purple2,
			R.drawable.rounded_bg_red,
			R.drawable.rounded_bg_yellow };

	Context context;

	public ActivityRecyclerAdapter(Context context) {
		this.context = context;
	}

	@Override
	protected ActivityView onCreateItemView(ViewGroup parent, int viewType) {
		return new ActivityView(context);
	}

	@Override
	public void onBindViewHolder(ViewWrapper<ActivityView> viewHolder, int position) {
		ActivityView v = viewHolder.getView();
		BookActivity model = items.get(position);
		// A fresh random pick on each bind means a row's colour can change whenever it is rebound
		// on scroll; for example, index 2 gives the orange arrow with the orange background.
		int randomIdx = new Random().nextInt(arrows.length);
		v.bind(model, arrows[randomIdx],backgroundsDetails[randomIdx]);
	}

}
