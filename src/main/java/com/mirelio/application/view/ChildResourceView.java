/*
 * Displays one child-profile resource as an image reflecting its enabled state, with a background
 * shown when it is selected. Tapping an enabled non-badge resource posts an edit event with its
 * enabled resource name. Tapping a badge, enabled or not, opens a popup of that badge with
 * rotating backgrounds and plays a sound. The media player is created per badge tap and shared
 * with the popup's handlers, which stop it when the popup closes.
 */
package com.mirelio.application.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mirelio.application.R;
import com.mirelio.application.events.ChildProfileEditedEvent;
import com.mirelio.application.events.EventBus;
import com.mirelio.application.models.ChildResource;

public class ChildResourceView extends LinearLayout implements View.OnClickListener{

  /**
   * Set by bind; onClick and the popup read it, so bind must run before any tap.
   */
  public ChildResource resource;

  private Context mContext;
  private EventBus mBus;

  @BindView(R.id.child_resource_item_image) ImageView mResourceImage;
  @BindView(R.id.child_resource_item_bg) View mBgView;
  MediaPlayer mediaPlayer;


  public ChildResourceView(Context context) {
    super(context);
    mContext = context;
    LayoutInflater.from(mContext).inflate(R.layout.child_resource_item, this, true);
    ButterKnife.bind(this);
    mBus = EventBus.getInstance();
    // The whole item is the click target, handled by onClick below.
    this.setOnClickListener(ChildResourceView.this);
  }

  public void bind(final ChildResource resource, boolean selected) {
    this.resource = resource;
    // Resource names are resolved to drawable ids at runtime with getIdentifier, which returns 0
    // for a name it cannot find.
    if(resource.isEnabled()) {
      mResourceImage.setImageResource(
              mContext.getResources().getIdentifier(resource.getEnableResId(), null, null));
    } else {
      mResourceImage.setImageResource(
              mContext.getResources().getIdentifier(resource.getDisableResId(), null, null));
    }
    // INVISIBLE rather than GONE keeps the background's space in the layout, so the item's size
    // doesn't change with selection.
    if(selected) {
      mBgView.setVisibility(View.VISIBLE);
    } else {
      mBgView.setVisibility(View.INVISIBLE);
    }

  }

  @Override
  public void onClick(View view) {
    // Disabled non-badge resources do nothing on tap.
    if (resource.isEnabled()) {
      if(!resource.getResourceType().equals(ChildResource.ResourceType.BADGE))
        mBus.post(new ChildProfileEditedEvent(resource.getEnableResId(), resource.getResourceType()));
      else{
        medalClick(resource.getEnableResId());
      }
    }else{
      if(resource.getResourceType().equals(ChildResource.ResourceType.BADGE))
        medalClick(resource.getDisableResId());
    }

  }

  /**
   * The popup is shown before the sound starts. Each call creates a new player and replaces the
   * field the popup handlers use.
   */
  private void medalClick(String resId){
    showPopUp(resId);
    mediaPlayer = MediaPlayer.create(getContext(),R.raw.divinity_sound);
    mediaPlayer.start();
  }

  private void showPopUp(final String resId) {

    // Repeats the badge check, so only badges get a popup.
    if(!resource.getResourceType().equals(ChildResource.ResourceType.BADGE))
      return;
    final Animation rotateRightAnimation = AnimationUtils.loadAnimation(mContext, R.anim.rotate_right);
    final Animation rotateLeftAnimation = AnimationUtils.loadAnimation(mContext, R.anim.rotate_left);


    // Overrides only the left rotation's duration, to 8 seconds; the right rotation keeps the
    // duration from its resource.
    rotateLeftAnimation.setDuration(8000L);// in ms

    final Dialog dialog = new Dialog(mContext);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    dialog.setContentView(R.layout.child_resource_popup);
    dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);


    // Touching outside cancels the dialog, which triggers the cancel listener below.
    dialog.setCanceledOnTouchOutside(true);

    TextView txt = (TextView) dialog.findViewById(R.id.child_resource_popup_text);
    txt.setText(resource.getResourceFullName());

    ImageView resourceImageView = (ImageView) dialog.findViewById(R.id.child_resource_popup_badge);
    resourceImageView.setImageResource(getResources().getIdentifier(resId, null, null));

    dialog.findViewById(R.id.child_resource_popup_bg_1).startAnimation(rotateRightAnimation);
    dialog.findViewById(R.id.child_resource_popup_bg_2).startAnimation(rotateLeftAnimation);

    // A cancel, from an outside touch or back, stops the sound if it is still playing.
    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialogInterface) {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
          mediaPlayer.stop();
        }
      }
    });

    // Tapping the popup itself stops the sound and dismisses it; dismiss does not fire the cancel
    // listener, so the sound is stopped here.
    dialog.findViewById(R.id.child_resource_popup_main).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        mediaPlayer.stop();
        dialog.dismiss();
      }
    });
    dialog.show();
  }
}
