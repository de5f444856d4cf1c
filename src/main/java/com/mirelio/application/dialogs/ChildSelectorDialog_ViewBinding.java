/*
 * Binds ChildSelectorDialog's three @BindView fields from the inflated view and clears them again
 * on unbind. Each lookup uses ButterKnife's findRequiredViewAsType, which fails with the quoted
 * field name if the id is missing or has the wrong type. unbind may run only once; a second call
 * throws because the target is already cleared.
 */
package com.mirelio.application.dialogs;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.mirelio.application.R;

public class ChildSelectorDialog_ViewBinding implements Unbinder {
  private ChildSelectorDialog target;

  @UiThread
  public ChildSelectorDialog_ViewBinding(ChildSelectorDialog target, View source) {
    this.target = target;

    target.mProfileRecycler = Utils.findRequiredViewAsType(source, R.id.child_profile_selector_recycler, "field 'mProfileRecycler'", RecyclerView.class);
    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.child_profile_selector_progress, "field 'mProgressBar'", ProgressBar.class);
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.child_selector_title, "field 'mTitle'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ChildSelectorDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared before the fields, so a repeated unbind hits the check above.
    this.target = null;

    target.mProfileRecycler = null;
    target.mProgressBar = null;
    target.mTitle = null;
  }
}
