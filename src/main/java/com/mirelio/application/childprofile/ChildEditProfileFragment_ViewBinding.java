/*
 * Connects ChildEditProfileFragment's annotated fields and click methods to the views of an
 * inflated layout, and releases them in unbind. The constructor looks up each required view by id,
 * casts it to the field's type and assigns it to the fragment. The six clickable views are kept in
 * fields so unbind can remove their listeners later. Each listener is a DebouncingOnClickListener,
 * which drops rapid repeat clicks and forwards the rest to the matching fragment method.
 */
package com.mirelio.application.childprofile;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mirelio.application.R;

public class ChildEditProfileFragment_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and cleared by unbind. Null means the bindings are already released.
   */
  private ChildEditProfileFragment target;

  /**
   * Each clickable view is kept only so unbind can remove its listener.
   */
  private View view2131296508;

  private View view2131296510;

  private View view2131296512;

  private View view2131296464;

  private View view2131296504;

  private View view2131296506;

  @UiThread
  public ChildEditProfileFragment_ViewBinding(final ChildEditProfileFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws if the id is missing or the view has another type. The quoted
    // text names the field in that error.
    target.mAvatarRecycler = Utils.findRequiredViewAsType(source, R.id.child_profile_edit_avatar_recycler, "field 'mAvatarRecycler'", RecyclerView.class);
    target.mBackgroundRecycler = Utils.findRequiredViewAsType(source, R.id.child_profile_edit_background_recycler, "field 'mBackgroundRecycler'", RecyclerView.class);
    target.mProfileName = Utils.findRequiredViewAsType(source, R.id.child_profile_edit_name, "field 'mProfileName'", EditText.class);
    target.mTextViewName = Utils.findRequiredViewAsType(source, R.id.child_profile_view_name, "field 'mTextViewName'", TextView.class);
    target.mProfilePicture = Utils.findRequiredViewAsType(source, R.id.child_profile_picture, "field 'mProfilePicture'", ImageView.class);
    target.mProfileBackground = Utils.findRequiredViewAsType(source, R.id.child_profile_bg, "field 'mProfileBackground'", ImageView.class);
    // The boy view is both a field and a click target, so it is found once, cast for the field and
    // then given a listener.
    view = Utils.findRequiredView(source, R.id.child_profile_edit_boy_txt, "field 'mBoyButton' and method 'boyOnClick'");
    target.mBoyButton = Utils.castView(view, R.id.child_profile_edit_boy_txt, "field 'mBoyButton'", ImageView.class);
    view2131296508 = view;
    // The listener holds the final target parameter, so clicks reach the fragment until unbind
    // removes the listener.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.boyOnClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.child_profile_edit_girl_txt, "field 'mGirlButton' and method 'girlOnClick'");
    target.mGirlButton = Utils.castView(view, R.id.child_profile_edit_girl_txt, "field 'mGirlButton'", ImageView.class);
    view2131296510 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.girlOnClick();
      }
    });
    target.mAvatarSelectorTitle = Utils.findRequiredViewAsType(source, R.id.avatar_selector_title, "field 'mAvatarSelectorTitle'", TextView.class);
    target.mBackgroundSelectorTitle = Utils.findRequiredViewAsType(source, R.id.background_selector_title, "field 'mBackgroundSelectorTitle'", TextView.class);
    target.mNameTitle = Utils.findRequiredViewAsType(source, R.id.name_title, "field 'mNameTitle'", TextView.class);
    target.mAgeTitle = Utils.findRequiredViewAsType(source, R.id.age_title, "field 'mAgeTitle'", TextView.class);
    target.mGenderTitle = Utils.findRequiredViewAsType(source, R.id.gender_title, "field 'mGenderTitle'", TextView.class);
    target.mAgeUser = Utils.findRequiredViewAsType(source, R.id.age_numberPicker, "field 'mAgeUser'", NumberPicker.class);
    // The save view has no field, only a click method. It is kept just so its listener can be
    // removed.
    view = Utils.findRequiredView(source, R.id.child_profile_edit_save, "method 'onSaveOnClick'");
    view2131296512 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSaveOnClick();
      }
    });
    // The back view calls onBackOnClick, which dismisses without saving.
    view = Utils.findRequiredView(source, R.id.btn_back, "method 'onBackOnClick'");
    view2131296464 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBackOnClick();
      }
    });
    // The avatar and background buttons open the resource grid for their own adapter.
    view = Utils.findRequiredView(source, R.id.child_profile_edit_avatar_button, "method 'showAvatarGrid'");
    view2131296504 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showAvatarGrid();
      }
    });
    view = Utils.findRequiredView(source, R.id.child_profile_edit_background_button, "method 'showBackgroundGrid'");
    view2131296506 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showBackgroundGrid();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ChildEditProfileFragment target = this.target;
    // A second unbind throws, because target was cleared by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the view fields lets the fragment outlive its view hierarchy without keeping it in
    // memory.
    target.mAvatarRecycler = null;
    target.mBackgroundRecycler = null;
    target.mProfileName = null;
    target.mTextViewName = null;
    target.mProfilePicture = null;
    target.mProfileBackground = null;
    target.mBoyButton = null;
    target.mGirlButton = null;
    target.mAvatarSelectorTitle = null;
    target.mBackgroundSelectorTitle = null;
    target.mNameTitle = null;
    target.mAgeTitle = null;
    target.mGenderTitle = null;
    target.mAgeUser = null;

    // Removing each listener drops the anonymous objects that hold the fragment, then the stored
    // view reference is cleared.
    view2131296508.setOnClickListener(null);
    view2131296508 = null;
    view2131296510.setOnClickListener(null);
    view2131296510 = null;
    view2131296512.setOnClickListener(null);
    view2131296512 = null;
    view2131296464.setOnClickListener(null);
    view2131296464 = null;
    view2131296504.setOnClickListener(null);
    view2131296504 = null;
    view2131296506.setOnClickListener(null);
    view2131296506 = null;
  }
}
