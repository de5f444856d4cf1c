/*
 * Builds one sidebar row per user for a statistics screen. setData looks up each user's
 * ChildProfile in the cache and turns its avatar id into two drawable resource ids, one per call
 * of getCorrectMenuProfilePicture with true and with false. The user list and the item list are
 * kept index-aligned, so a position means the same child in both, and mSelected is that shared
 * index. getView marks a row as selected when its position equals mSelected; setData and
 * setSelected redraw the list, while setSelectedId does not.
 */
package com.mirelio.application.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.mirelio.application.models.ChildProfile;
import com.mirelio.application.models.StatisticsSideBarItem;
import com.mirelio.application.utils.ChildProfileAvatar;
import com.mirelio.application.view.StatisticsSideBarItemView;

import java.util.ArrayList;
import java.util.List;

import jp.co.prirevia.manabook.api.cache.ManabookCache;
import jp.co.prirevia.manabook.api.models.User;

public class StatisticsSideBarAdapter extends BaseAdapter {

	private final Context mCtx;
	private List<StatisticsSideBarItem> mItemList;
	/**
	 * Starts at 0, so the first row shows as selected before any call; it is not checked against
	 * the list size.
	 */
	private int mSelected = 0;
	private List<User> mUserList;
	private ManabookCache mCache;
    private ChildProfileAvatar childProfileAvatar;

	public StatisticsSideBarAdapter(Context ctx) {
		mCtx = ctx;
		
		mItemList = new ArrayList<StatisticsSideBarItem>();
		mCache = ManabookCache.getCache(mCtx, "kidintdb");
        childProfileAvatar = new ChildProfileAvatar();
	}
	
	/**
	 * Items are appended while mUserList is replaced, so the two lists stay aligned only when
	 * mItemList was empty before the call, as it is after clearData.
	 */
	public void setData(final List<User> userList) {
		mUserList = userList;
		for (int i = 0; i < userList.size(); i++) {
			ChildProfile profile = mCache.get(userList.get(i).getId(), ChildProfile.class);
			// getIdentifier is called with null type and package, so the name from
			// getCorrectMenuProfilePicture must be in the full "package:type/entry" form; a name
			// that matches nothing gives resource id 0.
			StatisticsSideBarItem item = new StatisticsSideBarItem(mCtx.getResources().getIdentifier(childProfileAvatar.getCorrectMenuProfilePicture(profile.getCurrentAvatarId(), true), null, null),
                    mCtx.getResources().getIdentifier(childProfileAvatar.getCorrectMenuProfilePicture(profile.getCurrentAvatarId(), false), null, null));
			mItemList.add(item);
		}
		this.notifyDataSetChanged();
	}
	
	/**
	 * Needs a prior setData, since mUserList is null until then; no redraw is triggered here, so
	 * the list keeps its old rows until the next notifyDataSetChanged.
	 */
	public void clearData() {
		mItemList.clear();
		mUserList.clear();
	}
	
	public void setSelected(int pos) {
		mSelected = pos;
		this.notifyDataSetChanged();
	}
	
	/**
	 * The loop has no break, so if an id appears twice the last match wins; an unknown id leaves
	 * mSelected as it was, and the view shows the change only after a later notify such as
	 * start().
	 */
	public void setSelectedId(String id) {
		for (int i = 0; i < mUserList.size(); i++) {
			if (mUserList.get(i).getId().equals(id))
				mSelected = i;
		}
	}
	
	public int getSelected() {
		return mSelected;
	}
	
	@Override
	public int getCount() {
		return mItemList.size();
	}

	@Override
	public StatisticsSideBarItem getItem(int pos) {
		return mItemList.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		// The position doubles as the id, so ids change whenever items move.
		return pos;
	}

	public void start() {
		notifyDataSetChanged();
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		// convertView is ignored, so each call builds a new row view; bind receives the item and
		// whether this position is the selected one.
		StatisticsSideBarItemView statisticsSideBarItemView = new StatisticsSideBarItemView(mCtx);
		statisticsSideBarItemView.bind(getItem(pos), mSelected == pos);
		return statisticsSideBarItemView;
	}
}
