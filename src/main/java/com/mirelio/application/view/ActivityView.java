/*
 * Renders one activity row by inflating the item layout into itself and binding its child views by
 * id. On each bind it sets the background, the title, the arrow and status icon, a shortened
 * description and a click handler. The click handler posts an event carrying the activity and its
 * background resource to the shared event bus, so the row itself keeps no selection state.
 */
package com.mirelio.application.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mirelio.application.R;
import com.mirelio.application.events.ActivityClickedEvent;
import com.mirelio.application.events.EventBus;
import com.mirelio.application.models.BookActivity;

public class ActivityView extends RelativeLayout {

  @BindView(R.id.activities_item_title) TextView mTitle;
  @BindView(R.id.activities_item_desc) TextView mDescription;
  @BindView(R.id.activities_item_main) LinearLayout mainView;
  @BindView(R.id.activities_item_arrow_left) ImageView arrowLeft;
  @BindView(R.id.activities_item_arrow_right) ImageView arrowRight;
  @BindView(R.id.activities_saved_icon) ImageView savedIcon;
  @BindView(R.id.activities_done_icon) ImageView doneIcon;

  private EventBus mBus;

  public ActivityView(Context context) {
    super(context);
    mBus = EventBus.getInstance();
    LayoutInflater.from(context).inflate(R.layout.activities_item, this, true);
    ButterKnife.bind(this);
  }

  public void bind(final BookActivity activity, int arrowResource, final int backgroundResource) {
    mainView.setBackgroundResource(backgroundResource);
    mTitle.setText(R.string.statistics_activities_item_title);

    // Pending activities show the given arrow on the right with the saved icon. Any other status
    // puts the arrow on the left with the done icon. Both branches set every arrow and icon, so
    // the result doesn't depend on an earlier bind.
    if (activity.getActivityStatus().equals(BookActivity.Status.PENDING)){
      arrowLeft.setVisibility(GONE);
      arrowRight.setImageResource(arrowResource);
      arrowRight.setVisibility(VISIBLE);
      doneIcon.setVisibility(GONE);
      savedIcon.setVisibility(VISIBLE);
    }else{
      arrowRight.setVisibility(GONE);
      arrowLeft.setImageResource(arrowResource);
      arrowLeft.setVisibility(VISIBLE);
      savedIcon.setVisibility(GONE);
      doneIcon.setVisibility(VISIBLE);
    }

    // Keeps the first 70% of the description, rounded, then appends an ellipsis. For example, a
    // 10-character description keeps 7 characters, and an empty one yields just "...".
    mDescription.setText(activity.getDescription()
        .substring(0, Math.round(activity.getDescription().length()*0.7f)) + "...");

    // Each bind replaces the previous listener, so the posted event carries the most recently
    // bound activity and background.
    setOnClickListener(new OnClickListener() {
      @Override public void onClick(View view) {
        mBus.post(new ActivityClickedEvent(activity, backgroundResource));
      }
    });
  }
}
