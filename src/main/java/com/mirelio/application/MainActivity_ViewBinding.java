/*
 * Binds MainActivity's title text and its menu buttons from a view tree, and wires each button to
 * the matching MainActivity click handler through debouncing listeners. The binding keeps the
 * target and every clicked view so that unbind can later null the target's fields and detach the
 * listeners. unbind works once: the target reference is cleared on the first call, and a second
 * call throws IllegalStateException.
 */
package com.mirelio.application;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  private View menuSoundView;
  private View menuProfileView;
  private View libraryView;
  private View configView;

  @UiThread
  public MainActivity_ViewBinding(MainActivity target) {
    // Without an explicit source, views are looked up under the activity window's decor view, so
    // the content view must already be set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MainActivity_ViewBinding(final MainActivity target, View source) {
    this.target = target;

    target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", TextView.class);
    View view;
    // The description string names the field and method so a missing view produces a readable
    // error rather than a silent null.
    view = Utils.findRequiredView(source, R.id.menu_sound_button, "field 'mMenuSoundButton' and method 'menuSoundClick'");
    target.mMenuSoundButton = Utils.castView(view, R.id.menu_sound_button, "field 'mMenuSoundButton'", ImageView.class);
    menuSoundView = view;
    // The debouncing listener collapses rapid repeated taps, so menuSoundClick runs once per
    // burst.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.menuSoundClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.menu_profile_button, "field 'mMenuProfileButton' and method 'menuProfileClick'");
    target.mMenuProfileButton = Utils.castView(view, R.id.menu_profile_button, "field 'mMenuProfileButton'", ImageView.class);
    menuProfileView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.menuProfileClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.menu_library_button, "field 'mLibraryButton' and method 'menuLibraryClick'");
    target.mLibraryButton = Utils.castView(view, R.id.menu_library_button, "field 'mLibraryButton'", ImageView.class);
    libraryView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.menuLibraryClick();
      }
    });
    // The config button has only a click handler and no field on MainActivity, so its view is kept
    // here solely so unbind can remove the listener.
    view = Utils.findRequiredView(source, R.id.menu_config_button, "method 'menuConfigClick'");
    configView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.menuConfigClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    MainActivity target = this.target;
    // A null target means unbind already ran; clearing it first makes any repeated call fail here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitle = null;
    target.mMenuSoundButton = null;
    target.mMenuProfileButton = null;
    target.mLibraryButton = null;

    // Detaching the listeners drops the anonymous classes that capture the activity, so the views
    // no longer hold it.
    menuSoundView.setOnClickListener(null);
    menuSoundView = null;
    menuProfileView.setOnClickListener(null);
    menuProfileView = null;
    libraryView.setOnClickListener(null);
    libraryView = null;
    configView.setOnClickListener(null);
    configView = null;
  }
}
