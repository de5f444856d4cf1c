/*
 * Binds the views of a TrialDialog's layout into the dialog's fields and connects its OK button to
 * dismissDialog. The constructor looks up each required view by id in the source view and fails if
 * one is missing or has the wrong type. unbind then nulls those fields and removes the click
 * listener, and it may run only once per binding.
 */
package com.mirelio.application.dialogs;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mirelio.application.R;

public class TrialDialog_ViewBinding implements Unbinder {
  private TrialDialog target;

  private View okButtonView;

  @UiThread
  public TrialDialog_ViewBinding(final TrialDialog target, View source) {
    this.target = target;

    View view;
    // The OK button is fetched as a plain View and kept in okButtonView so that unbind can remove
    // its listener. The debouncing listener drops repeated quick clicks.
    view = Utils.findRequiredView(source, R.id.trial_ok_button, "field 'continueButton' and method 'dismissDialog'");
    target.continueButton = Utils.castView(view, R.id.trial_ok_button, "field 'continueButton'", Button.class);
    okButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.dismissDialog();
      }
    });
    target.titleText = Utils.findRequiredViewAsType(source, R.id.trial_layout_title, "field 'titleText'", TextView.class);
    target.subtitleText = Utils.findRequiredViewAsType(source, R.id.trial_layout_subtitle, "field 'subtitleText'", TextView.class);
    target.contentText = Utils.findRequiredViewAsType(source, R.id.trial_layout_content, "field 'contentText'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TrialDialog target = this.target;
    // Clearing target on the first call makes a second unbind throw.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.continueButton = null;
    target.titleText = null;
    target.subtitleText = null;
    target.contentText = null;

    okButtonView.setOnClickListener(null);
    okButtonView = null;
  }
}
