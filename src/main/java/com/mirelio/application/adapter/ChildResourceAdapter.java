/*
 * Lists ChildResource rows and marks as selected the one whose enable resource id equals
 * selectedResId.
 */
package com.mirelio.application.adapter;

import android.content.Context;
import android.view.ViewGroup;

import com.mirelio.application.models.ChildResource;
import com.mirelio.application.view.ChildResourceView;
import com.mirelio.application.view.ViewWrapper;

public class ChildResourceAdapter extends RecyclerViewAdapterBase<ChildResource, ChildResourceView> {

  /**
   * Null until a selection is set, so no row is marked selected at first.
   */
  String selectedResId = null;
  private Context context;

  public ChildResourceAdapter(Context context) {
    this.context = context;
  }

  @Override
  protected ChildResourceView onCreateItemView(ViewGroup parent, int viewType) {
    return new ChildResourceView(context);
  }

  @Override
  public void onBindViewHolder(ViewWrapper<ChildResourceView> viewHolder, int position) {
    ChildResourceView childResourceView = viewHolder.getView();
    ChildResource childResource = items.get(position);
    // equals is called on the row's id with selectedResId as the argument, so a null selection
    // simply compares false.
    boolean isSelected = childResource.getEnableResId().equals(selectedResId);
    childResourceView.bind(childResource, isSelected);
  }

  /**
   * Notifying rebinds every row, which moves the highlight to the new id and clears it from the
   * old one.
   */
  public void setSelectedResId(String selectedResId) {
    this.selectedResId = selectedResId;
    notifyDataSetChanged();
  }
}
