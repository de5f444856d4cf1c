package com.mirelio.application.adapter;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;

import com.mirelio.application.view.ProfileView;
import com.mirelio.application.view.ViewWrapper;

import jp.co.prirevia.manabook.api.models.User;

/**
 * Shows User rows as ProfileView cards, binding the user named "add_new_user" in its add mode and
 * all others normally. Before each bind that placeholder is moved to the end of the list, so it
 * always sits last; addUser puts new users first or replaces an existing entry in place, and
 * deleteUser removes one, both refreshing the whole list.
 */
public class ChildSelectorAdapter extends RecyclerViewAdapterBase<User, ProfileView> {

  private FragmentManager fragmentManager;
  private Context context;

  public ChildSelectorAdapter(Context context) {
    this.context = context;
  }

  @Override
  protected ProfileView onCreateItemView(ViewGroup parent, int viewType) {
    return new ProfileView(context);
  }

  @Override
  public void onBindViewHolder(ViewWrapper<ProfileView> viewHolder, int position) {
    // Ensure that the 'new' user is always at the end of the list
    for (int i = 0; i < items.size(); i++) {
      // On a match the placeholder is removed and appended, so it sits last before the row at
      // position is read; if it is already last, removing and appending leaves it in the same
      // place.
      if (items.get(i).getUsername().equals("add_new_user")) {
        User tmp = items.get(i);
        items.remove(i);
        items.add(tmp);
      }
    }

    ProfileView profileView = viewHolder.getView();
    // The row is read after the reordering, so position refers to the list with the placeholder at
    // the end.
    User user = items.get(position);
    if (user.getUsername().equals("add_new_user")) {
      profileView.bind(user, true, fragmentManager);
    } else {
      profileView.bind(user, false, fragmentManager);
    }
  }

  public void addUser(User user) {
    // A match is found using User's own equality; an unknown user goes to the front, while a known
    // one is replaced where it is.
    int idx = items.indexOf(user);
    if (idx < 0) {
      items.add(0, user);
    } else {
      items.set(idx, user);
    }
    notifyDataSetChanged();
  }

  public void deleteUser(User user) {
    // Removing a user that is not in the list changes nothing, but the list is still refreshed.
    items.remove(user);
    notifyDataSetChanged();
  }

  public void setFragmentManager(FragmentManager fragmentManager) {
    this.fragmentManager = fragmentManager;
  }
}
