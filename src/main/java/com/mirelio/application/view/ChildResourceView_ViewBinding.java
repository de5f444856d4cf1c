/*
 * Looks up ChildResourceView's image and background views by id in the source, throwing if either
 * is missing, and nulls both on unbind.
 */
package com.mirelio.application.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.mirelio.application.R;

public class ChildResourceView_ViewBinding implements Unbinder {
  private ChildResourceView target;

  @UiThread
  public ChildResourceView_ViewBinding(ChildResourceView target) {
    this(target, target);
  }

  @UiThread
  public ChildResourceView_ViewBinding(ChildResourceView target, View source) {
    this.target = target;

    target.mResourceImage = Utils.findRequiredViewAsType(source, R.id.child_resource_item_image, "field 'mResourceImage'", ImageView.class);
    // mBgView is a plain View, so no type check is needed for it.
    target.mBgView = Utils.findRequiredView(source, R.id.child_resource_item_bg, "field 'mBgView'");
  }

  @Override
  @CallSuper
  public void unbind() {
    ChildResourceView target = this.target;
    // Once target is cleared, a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mResourceImage = null;
    target.mBgView = null;
  }
}
