/*
 * Connects ChildProfileFragment's annotated fields and click methods to the views of its layout.
 * The constructor finds each required view by id, casts it to the field's type and assigns it. It
 * then sets a DebouncingOnClickListener on four clickable views, forwarding to selectClicked,
 * editClicked, lastReadButton and badgesButton. Those four views are also kept in fields so that
 * unbind, after clearing the fragment's view fields, can remove their listeners; unbind may run
 * only once.
 */
package com.mirelio.application.childprofile;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mirelio.application.R;

public class ChildProfileFragment_ViewBinding implements Unbinder {
  private ChildProfileFragment target;

  /**
   * These four fields hold the clickable views so unbind can detach their listeners; the badges
   * button is reachable only through one of them, since the fragment has no field for it.
   */
  private View view2131296520;

  private View view2131296509;

  private View view2131296513;

  private View view2131296495;

  /**
   * Must run on the main thread; a required view missing from source makes the lookup throw, with
   * the quoted field and method names in the message.
   */
  @UiThread
  public ChildProfileFragment_ViewBinding(final ChildProfileFragment target, View source) {
    this.target = target;

    View view;
    target.mLastReadRecyclerView = Utils.findRequiredViewAsType(source, R.id.child_profile_last_read_recycler, "field 'mLastReadRecyclerView'", RecyclerView.class);
    target.mLastReadtitle = Utils.findRequiredViewAsType(source, R.id.childprofile_lastbooksread_title, "field 'mLastReadtitle'", TextView.class);
    target.mLastReadError = Utils.findRequiredViewAsType(source, R.id.child_profile_last_read_error, "field 'mLastReadError'", TextView.class);
    target.mchildProfileBadgesTitle = Utils.findRequiredViewAsType(source, R.id.childprofile_badges_title, "field 'mchildProfileBadgesTitle'", TextView.class);
    target.mBadgesRecycler = Utils.findRequiredViewAsType(source, R.id.child_profile_badges_recycler, "field 'mBadgesRecycler'", RecyclerView.class);
    target.profileLevelText = Utils.findRequiredViewAsType(source, R.id.child_profile_level_text, "field 'profileLevelText'", TextView.class);
    target.profileLevelTextSub = Utils.findRequiredViewAsType(source, R.id.child_profile_level_text_subtitle, "field 'profileLevelTextSub'", TextView.class);
    target.profileLevelImage = Utils.findRequiredViewAsType(source, R.id.child_profile_level_image, "field 'profileLevelImage'", ImageView.class);
    target.mProfilePicture = Utils.findRequiredViewAsType(source, R.id.child_profile_picture, "field 'mProfilePicture'", ImageView.class);
    target.mProfileBackground = Utils.findRequiredViewAsType(source, R.id.child_profile_bg, "field 'mProfileBackground'", ImageView.class);
    target.mProfileName = Utils.findRequiredViewAsType(source, R.id.child_profile_view_name, "field 'mProfileName'", TextView.class);
    // Found and cast in two steps because the same view also receives the click listener below.
    view = Utils.findRequiredView(source, R.id.child_profile_select_button, "field 'mChildProfileSelectButton' and method 'selectClicked'");
    target.mChildProfileSelectButton = Utils.castView(view, R.id.child_profile_select_button, "field 'mChildProfileSelectButton'", Button.class);
    view2131296520 = view;
    // DebouncingOnClickListener ignores further clicks until a re-enable posted to the view's
    // queue runs, so a quick double tap calls the fragment method once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.selectClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.child_profile_edit_button, "field 'mChildProfileEditButton' and method 'editClicked'");
    target.mChildProfileEditButton = Utils.castView(view, R.id.child_profile_edit_button, "field 'mChildProfileEditButton'", Button.class);
    view2131296509 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.editClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.child_profile_last_read_button, "field 'childProfileLastReadButton' and method 'lastReadButton'");
    target.childProfileLastReadButton = Utils.castView(view, R.id.child_profile_last_read_button, "field 'childProfileLastReadButton'", ImageButton.class);
    view2131296513 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.lastReadButton();
      }
    });
    // Only a click binding here, with no field to assign.
    view = Utils.findRequiredView(source, R.id.child_profile_badges_button, "method 'badgesButton'");
    view2131296495 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.badgesButton();
      }
    });
  }

  /**
   * Subclasses that override unbind must call this one; a second call finds target null and throws
   * IllegalStateException.
   */
  @Override
  @CallSuper
  public void unbind() {
    ChildProfileFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields so that a repeated call is caught by the check above.
    this.target = null;

    // Nulls every view field so the fragment holds no views after unbinding.
    target.mLastReadRecyclerView = null;
    target.mLastReadtitle = null;
    target.mLastReadError = null;
    target.mchildProfileBadgesTitle = null;
    target.mBadgesRecycler = null;
    target.profileLevelText = null;
    target.profileLevelTextSub = null;
    target.profileLevelImage = null;
    target.mProfilePicture = null;
    target.mProfileBackground = null;
    target.mProfileName = null;
    target.mChildProfileSelectButton = null;
    target.mChildProfileEditButton = null;
    target.childProfileLastReadButton = null;

    // Removing the listeners drops the anonymous classes, each of which holds the fragment as
    // target.
    view2131296520.setOnClickListener(null);
    view2131296520 = null;
    view2131296509.setOnClickListener(null);
    view2131296509 = null;
    view2131296513.setOnClickListener(null);
    view2131296513 = null;
    view2131296495.setOnClickListener(null);
    view2131296495 = null;
  }
}
