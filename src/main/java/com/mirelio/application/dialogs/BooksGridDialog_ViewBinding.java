/*
 * Looks up each annotated view of BooksGridDialog in the inflated layout, assigns it to the
 * matching field, and sends clicks on the back button to onBackClick; unbind undoes all of this.
 * findRequiredViewAsType throws if an id is missing or has the wrong type, and the message names
 * the field concerned.
 */
package com.mirelio.application.dialogs;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mirelio.application.R;

public class BooksGridDialog_ViewBinding implements Unbinder {
  private BooksGridDialog target;

  /**
   * Kept so that unbind can remove the click listener from the back button.
   */
  private View backView;

  @UiThread
  public BooksGridDialog_ViewBinding(final BooksGridDialog target, View source) {
    this.target = target;

    View view;
    target.mAgeIcon = Utils.findRequiredViewAsType(source, R.id.child_resource_icon, "field 'mAgeIcon'", ImageView.class);
    target.mTitleView = Utils.findRequiredViewAsType(source, R.id.child_resource_title, "field 'mTitleView'", TextView.class);
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.child_resource_recycler, "field 'mRecyclerView'", RecyclerView.class);
    target.mFlipper = Utils.findRequiredViewAsType(source, R.id.child_resource_flipper, "field 'mFlipper'", ViewFlipper.class);
    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.child_resource_progress, "field 'mProgressBar'", ProgressBar.class);
    view = Utils.findRequiredView(source, R.id.btn_back, "method 'onBackClick'");
    backView = view;
    // The debouncing listener ignores a click that comes right after another, so a double tap runs
    // onBackClick only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBackClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    BooksGridDialog target = this.target;
    // target is cleared first, so a second call to unbind throws instead of running again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mAgeIcon = null;
    target.mTitleView = null;
    target.mRecyclerView = null;
    target.mFlipper = null;
    target.mProgressBar = null;

    backView.setOnClickListener(null);
    backView = null;
  }
}
