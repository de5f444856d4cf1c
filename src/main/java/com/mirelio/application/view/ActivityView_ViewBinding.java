/*
 * Assigns ActivityView's annotated fields from child views of its inflated layout and clears them
 * again. The constructor looks up each id in the source view and fails if a view is missing or has
 * the wrong type. Unbind nulls every field and works only once per binding.
 */
package com.mirelio.application.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.mirelio.application.R;

public class ActivityView_ViewBinding implements Unbinder {
  private ActivityView target;

  @UiThread
  public ActivityView_ViewBinding(ActivityView target) {
    // Uses the view itself as the source, since ActivityView inflates its layout into itself.
    this(target, target);
  }

  @UiThread
  public ActivityView_ViewBinding(ActivityView target, View source) {
    this.target = target;

    target.mTitle = Utils.findRequiredViewAsType(source, R.id.activities_item_title, "field 'mTitle'", TextView.class);
    target.mDescription = Utils.findRequiredViewAsType(source, R.id.activities_item_desc, "field 'mDescription'", TextView.class);
    target.mainView = Utils.findRequiredViewAsType(source, R.id.activities_item_main, "field 'mainView'", LinearLayout.class);
    target.arrowLeft = Utils.findRequiredViewAsType(source, R.id.activities_item_arrow_left, "field 'arrowLeft'", ImageView.class);
    target.arrowRight = Utils.findRequiredViewAsType(source, R.id.activities_item_arrow_right, "field 'arrowRight'", ImageView.class);
    target.savedIcon = Utils.findRequiredViewAsType(source, R.id.activities_saved_icon, "field 'savedIcon'", ImageView.class);
    target.doneIcon = Utils.findRequiredViewAsType(source, R.id.activities_done_icon, "field 'doneIcon'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ActivityView target = this.target;
    // Target is nulled on the first call, so a second unbind throws instead of silently doing
    // nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitle = null;
    target.mDescription = null;
    target.mainView = null;
    target.arrowLeft = null;
    target.arrowRight = null;
    target.savedIcon = null;
    target.doneIcon = null;
  }
}
