/*
 * Binds fourteen child views of a QuestionView to its fields by id, for ButterKnife. Each lookup
 * is required, so a layout that lacks any of these ids, or holds one with a different view type,
 * makes construction throw an error naming the field. No listeners are attached, so unbind only
 * nulls the fields again, and it may run once per binding.
 */
package com.mirelio.application.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.mirelio.application.R;

public class QuestionView_ViewBinding implements Unbinder {
  private QuestionView target;

  @UiThread
  public QuestionView_ViewBinding(QuestionView target) {
    // With one argument, the target is also the root searched for its views.
    this(target, target);
  }

  @UiThread
  public QuestionView_ViewBinding(QuestionView target, View source) {
    this.target = target;

    target.mContentFlipper = Utils.findRequiredViewAsType(source, R.id.question_dialog_content_flipper, "field 'mContentFlipper'", ViewFlipper.class);
    target.mContinueImgView = Utils.findRequiredViewAsType(source, R.id.question_dialog_ok_button, "field 'mContinueImgView'", ImageView.class);
    target.mCongratsImg = Utils.findRequiredViewAsType(source, R.id.question_dialog_congrats_image, "field 'mCongratsImg'", ImageView.class);
    target.flagClose = Utils.findRequiredViewAsType(source, R.id.question_dialog_flag_image_view, "field 'flagClose'", ImageView.class);
    // The bars and stars are fetched with findRequiredView and no type, so any View subclass is
    // accepted for them.
    target.topBarView = Utils.findRequiredView(source, R.id.question_dialog_top_color_bar, "field 'topBarView'");
    target.bottomBarView = Utils.findRequiredView(source, R.id.question_dialog_bottom_color_bar, "field 'bottomBarView'");
    target.topIconImg = Utils.findRequiredViewAsType(source, R.id.question_dialog_int_top_icon, "field 'topIconImg'", ImageView.class);
    target.bottomIconImg = Utils.findRequiredViewAsType(source, R.id.question_dialog_int_bottom_icon, "field 'bottomIconImg'", ImageView.class);
    target.mSkipImg = Utils.findRequiredViewAsType(source, R.id.question_dialog_skip_imgView, "field 'mSkipImg'", ImageView.class);
    target.leftBar = Utils.findRequiredView(source, R.id.question_dialog_left_bar, "field 'leftBar'");
    target.rightBar = Utils.findRequiredView(source, R.id.question_dialog_right_bar, "field 'rightBar'");
    target.leftStar = Utils.findRequiredView(source, R.id.question_dialog_star_left, "field 'leftStar'");
    target.rightStar = Utils.findRequiredView(source, R.id.question_dialog_star_right, "field 'rightStar'");
    // questionTopLayout must be a RelativeLayout, unlike the untyped bars and stars.
    target.questionTopLayout = Utils.findRequiredViewAsType(source, R.id.question_dialog_mi_dialog_frame, "field 'questionTopLayout'", RelativeLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    QuestionView target = this.target;
    // A second call throws because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After unbind each of these fields is null on the QuestionView, so any code using them must
    // run before unbind.
    target.mContentFlipper = null;
    target.mContinueImgView = null;
    target.mCongratsImg = null;
    target.flagClose = null;
    target.topBarView = null;
    target.bottomBarView = null;
    target.topIconImg = null;
    target.bottomIconImg = null;
    target.mSkipImg = null;
    target.leftBar = null;
    target.rightBar = null;
    target.leftStar = null;
    target.rightStar = null;
    target.questionTopLayout = null;
  }
}
