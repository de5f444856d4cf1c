/*
 * Wires a ProfileView to its layout for ButterKnife: the constructor looks up the name, background
 * and picture views by id and attaches the background's click and long-click handlers, and unbind
 * undoes both. A missing or wrongly typed view makes construction fail with an error naming the
 * field. Utils here is ButterKnife's internal helper, not the app's.
 */
package com.mirelio.application.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mirelio.application.R;

public class ProfileView_ViewBinding implements Unbinder {
  private ProfileView target;

  private View view2131296950;

  @UiThread
  public ProfileView_ViewBinding(ProfileView target) {
    // The one-argument form searches the target itself for its child views.
    this(target, target);
  }

  @UiThread
  public ProfileView_ViewBinding(final ProfileView target, View source) {
    this.target = target;

    View view;
    target.mNameTextView = Utils.findRequiredViewAsType(source, R.id.profile_selector_name, "field 'mNameTextView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.profile_selector_background, "field 'mProfileBackground', method 'onBackgroundClick', and method 'profileLongClick'");
    target.mProfileBackground = Utils.castView(view, R.id.profile_selector_background, "field 'mProfileBackground'", ImageView.class);
    // Kept so unbind can remove the listeners from the background view.
    view2131296950 = view;
    // DebouncingOnClickListener ignores clicks that arrive before the main thread has processed
    // the previous one, so a quick double tap posts one change event.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBackgroundClick();
      }
    });
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View p0) {
        // Passes on the target's result, so a false from profileLongClick leaves the press
        // unconsumed.
        return target.profileLongClick();
      }
    });
    target.mProfilePicture = Utils.findRequiredViewAsType(source, R.id.profile_selector_image, "field 'mProfilePicture'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ProfileView target = this.target;
    // A second unbind throws, since the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mNameTextView = null;
    target.mProfileBackground = null;
    target.mProfilePicture = null;

    view2131296950.setOnClickListener(null);
    view2131296950.setOnLongClickListener(null);
    view2131296950 = null;
  }
}
