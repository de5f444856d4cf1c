/*
 * Binds BookProfileView's cover field and routes the overlay's clicks to onItemClicked; unbind
 * undoes both and may run only once.
 */
package com.mirelio.application.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mirelio.application.R;

public class BookProfileView_ViewBinding implements Unbinder {
  private BookProfileView target;

  /**
   * Kept so that unbind can detach the click listener.
   */
  private View overlayView;

  @UiThread
  public BookProfileView_ViewBinding(BookProfileView target) {
    this(target, target);
  }

  @UiThread
  public BookProfileView_ViewBinding(final BookProfileView target, View source) {
    this.target = target;

    target.mCover = Utils.findRequiredViewAsType(source, R.id.book_profile_item_cover, "field 'mCover'", ImageView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.book_profile_item_overlay, "method 'onItemClicked'");
    overlayView = view;
    // ButterKnife's debouncing listener ignores rapid repeat clicks before calling
    // target.onItemClicked.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onItemClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    BookProfileView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mCover = null;

    // Removing the listener drops the anonymous class's reference to the target view.
    overlayView.setOnClickListener(null);
    overlayView = null;
  }
}
