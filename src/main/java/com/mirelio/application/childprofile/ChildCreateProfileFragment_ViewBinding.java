/*
 * Connects ChildCreateProfileFragment to its inflated layout. The constructor looks up each
 * required view by id, stores it in the fragment's fields, and routes six click targets to the
 * fragment's handler methods through debouncing listeners. Each clickable view is also kept in a
 * field here so that unbind can detach its listener. unbind clears every field and listener, and
 * it may run only once.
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

/**
 * Holds the fragment until unbind; a null target marks the binding as cleared.
 */
public class ChildCreateProfileFragment_ViewBinding implements Unbinder {
  private ChildCreateProfileFragment target;

  /**
   * Each of these six fields keeps a view whose click listener was set, so that unbind can remove
   * that listener later.
   */
  private View view2131296502;

  private View view2131296503;

  private View view2131296499;

  private View view2131296501;

  private View view2131296464;

  private View view2131296500;

  @UiThread
  public ChildCreateProfileFragment_ViewBinding(final ChildCreateProfileFragment target,
      View source) {
    this.target = target;

    View view;
    // This view is both a field and a click target, so it is looked up once and cast, instead of
    // being looked up again by type.
    view = Utils.findRequiredView(source, R.id.child_profile_create_main, "field 'mainView' and method 'outsideClick'");
    target.mainView = Utils.castView(view, R.id.child_profile_create_main, "field 'mainView'", View.class);
    view2131296502 = view;
    // DebouncingOnClickListener filters rapid repeat clicks, so for example a fast double tap on
    // save reaches onSaveClick only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.outsideClick();
      }
    });
    target.mProfileName = Utils.findRequiredViewAsType(source, R.id.child_profile_edit_name, "field 'mProfileName'", EditText.class);
    view = Utils.findRequiredView(source, R.id.child_profile_create_boy_txt, "field 'mBoyButton' and method 'boyClick'");
    target.mBoyButton = Utils.castView(view, R.id.child_profile_create_boy_txt, "field 'mBoyButton'", ImageView.class);
    view2131296499 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.boyClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.child_profile_create_girl_txt, "field 'mGirlButton' and method 'girlClick'");
    target.mGirlButton = Utils.castView(view, R.id.child_profile_create_girl_txt, "field 'mGirlButton'", ImageView.class);
    view2131296501 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.girlClick();
      }
    });
    target.mAvatarRecycler = Utils.findRequiredViewAsType(source, R.id.child_profile_edit_avatar_recycler, "field 'mAvatarRecycler'", RecyclerView.class);
    target.mBackgroundRecycler = Utils.findRequiredViewAsType(source, R.id.child_profile_edit_background_recycler, "field 'mBackgroundRecycler'", RecyclerView.class);
    target.mProfilePicture = Utils.findRequiredViewAsType(source, R.id.child_profile_picture, "field 'mProfilePicture'", ImageView.class);
    target.mProfileBackground = Utils.findRequiredViewAsType(source, R.id.child_profile_bg, "field 'mProfileBackground'", ImageView.class);
    target.mProfileNameView = Utils.findRequiredViewAsType(source, R.id.child_profile_view_name, "field 'mProfileNameView'", TextView.class);
    target.mAvatarSelectorTitle = Utils.findRequiredViewAsType(source, R.id.avatar_selector_title, "field 'mAvatarSelectorTitle'", TextView.class);
    target.mBackgroundSelectorTitle = Utils.findRequiredViewAsType(source, R.id.background_selector_title, "field 'mBackgroundSelectorTitle'", TextView.class);
    target.mNameTitle = Utils.findRequiredViewAsType(source, R.id.name_title, "field 'mNameTitle'", TextView.class);
    target.mAgeTitle = Utils.findRequiredViewAsType(source, R.id.age_title, "field 'mAgeTitle'", TextView.class);
    target.mGenderTitle = Utils.findRequiredViewAsType(source, R.id.gender_title, "field 'mGenderTitle'", TextView.class);
    target.mAgeUser = Utils.findRequiredViewAsType(source, R.id.age_numberPicker, "field 'mAgeUser'", NumberPicker.class);
    view = Utils.findRequiredView(source, R.id.child_profile_create_save, "field 'childProfileCreateSave' and method 'onSaveClick'");
    target.childProfileCreateSave = Utils.castView(view, R.id.child_profile_create_save, "field 'childProfileCreateSave'", ImageView.class);
    view2131296503 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSaveClick();
      }
    });
    // The back button and the form are bound only for clicks, with no matching fragment field.
    view = Utils.findRequiredView(source, R.id.btn_back, "method 'dismissDialog'");
    view2131296464 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.dismissDialog();
      }
    });
    // Routes clicks inside the form to the empty formClick, which keeps them from reaching the
    // backdrop.
    view = Utils.findRequiredView(source, R.id.child_profile_create_form, "method 'formClick'");
    view2131296500 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.formClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ChildCreateProfileFragment target = this.target;
    // A second unbind fails here instead of clearing fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is dropped first, so the binding no longer refers to the fragment.
    this.target = null;

    // Clears every bound view field on the fragment, so it no longer holds views from the unbound
    // layout.
    target.mainView = null;
    target.mProfileName = null;
    target.mBoyButton = null;
    target.mGirlButton = null;
    target.mAvatarRecycler = null;
    target.mBackgroundRecycler = null;
    target.mProfilePicture = null;
    target.mProfileBackground = null;
    target.mProfileNameView = null;
    target.mAvatarSelectorTitle = null;
    target.mBackgroundSelectorTitle = null;
    target.mNameTitle = null;
    target.mAgeTitle = null;
    target.mGenderTitle = null;
    target.mAgeUser = null;
    target.childProfileCreateSave = null;

    // Removing the listeners stops the views from calling the fragment's handlers after unbinding.
    view2131296502.setOnClickListener(null);
    view2131296502 = null;
    view2131296503.setOnClickListener(null);
    view2131296503 = null;
    view2131296499.setOnClickListener(null);
    view2131296499 = null;
    view2131296501.setOnClickListener(null);
    view2131296501 = null;
    view2131296464.setOnClickListener(null);
    view2131296464 = null;
    view2131296500.setOnClickListener(null);
    view2131296500 = null;
  }
}
