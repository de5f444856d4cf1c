/*
 * One entry in the child-profile selector, showing either a child's name, avatar and background or
 * a fixed "add" entry. The constructor inflates the item layout into this view and lets
 * ButterKnife bind its three views and the background's click and long-click handlers. bind must
 * then be called with the User, the add-entry flag and a FragmentManager before any click. A click
 * posts a CurrentChildChangedEvent; a confirmed long-click either shows a ChildModeDialog or
 * starts MireLioService to delete the child.
 */
package com.mirelio.application.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;

import com.mirelio.application.MainActivity;
import com.mirelio.application.R;
import com.mirelio.application.dialogs.ChildModeDialog;
import com.mirelio.application.events.CurrentChildChangedEvent;
import com.mirelio.application.events.EventBus;
import com.mirelio.application.models.ChildProfile;
import com.mirelio.application.services.MireLioService;
import com.mirelio.application.utils.App;
import com.mirelio.application.utils.Preferences;

import jp.co.prirevia.manabook.api.cache.ManabookCache;
import jp.co.prirevia.manabook.api.error.ManabookNotFoundException;
import jp.co.prirevia.manabook.api.models.User;

public class ProfileView extends RelativeLayout {

    @BindView(R.id.profile_selector_name) public TextView mNameTextView;

    @BindView(R.id.profile_selector_background) public ImageView mProfileBackground;

    @BindView(R.id.profile_selector_image) public ImageView mProfilePicture;

    /**
     * Set by bind; it controls only whether a long-click offers deletion, while the add-entry look
     * is chosen from the username.
     */
    private boolean isAddUserProfileView = false;

    private User profile;

    private ManabookCache mCache;

    private EventBus mBus;

    private FragmentManager fragmentManager;

    private Context context;

    public ProfileView(Context context) {
        super(context);
        this.context = context;
        // Same cache name as the option views; it holds the ChildProfile records read in bind.
        mCache = ManabookCache.getCache(context, "kidintdb");
        mBus = EventBus.getInstance();

        LayoutInflater inflater = LayoutInflater.from(context);

        View view = inflater.inflate(R.layout.child_profile_selector_item, this, true);
        // inflate with attachToRoot true returns this view itself, so the bindings are found
        // inside this view; the binding throws if a required view is missing.
        ButterKnife.bind(this, view);
    }

    public void bind(User profile, boolean isAddUserProfileView, FragmentManager
            fragmentManager) {
        this.fragmentManager = fragmentManager;
        this.profile = profile;
        this.isAddUserProfileView = isAddUserProfileView;
        mNameTextView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "fonts/Cookies" +
                "New.ttf");
        // The username "add_new_user" marks the add entry; a User whose username is null would
        // throw here.
        if (profile.getUsername().equals("add_new_user")) {
            mNameTextView.setText(getContext().getString(R.string.childselector_item_add));
            mNameTextView.setTypeface(tf);
            mProfileBackground.setImageResource(R.drawable.profile_bg_add);
            mProfilePicture.setImageResource(R.drawable.ic_profile_add);
        } else {
            ChildProfile child;
            // A child with no cached ChildProfile gets one built from the User and stored, so the
            // next bind of the same id reads it from the cache.
            try {
                child = mCache.get(profile.getId(), ChildProfile.class);
            } catch (ManabookNotFoundException e) {
                child = new ChildProfile(profile);
                mCache.insert(child);
            }
            mNameTextView.setText(child.getName());
            mNameTextView.setTypeface(tf);
            // Without a stored background id, the background keeps whatever the layout or an
            // earlier bind set.
            if (child.getCurrentBackgroundId() != null) {
                mProfileBackground.setImageResource(getContext().getResources().getIdentifier
                        (child.getCurrentBackgroundId
                                (), null, null));
            }
            // getIdentifier with null type and package needs a fully qualified name of the form
            // package:type/entry; an unknown name yields 0, which leaves the picture empty.
            mProfilePicture.setImageResource(getContext().getResources().getIdentifier(child
                    .getCurrentAvatarId(), null, null));
            // The selected state is what lets a TextView run a marquee when its layout sets
            // ellipsize to marquee.
            mNameTextView.setSelected(true);
        }
    }

    @OnClick(R.id.profile_selector_background) void onBackgroundClick() {
        // Sent for every entry, including the add entry, with the User passed to bind.
        mBus.post(new CurrentChildChangedEvent(profile));
    }

    @OnLongClick(R.id.profile_selector_background) boolean profileLongClick() {
        // Returning true consumes the long press; for the add entry false is returned, so the
        // press is handled as an ordinary click on release.
        if (!isAddUserProfileView) {
            new AlertDialog.Builder(getContext(), R.style.MyDialogTheme)
                    .setMessage(getContext().getString(R.string.childselector_warning_delete))
                    .setPositiveButton(android.R.string.ok, new DialogInterface
                            .OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            boolean isChildMode = Preferences.isChildMode(getContext());
                            // In child mode nothing is deleted here: the profile and a flag are
                            // stored in MainActivity's static fields and a ChildModeDialog is
                            // shown instead.
                            if (isChildMode) {
                                MainActivity.fromProfileView = true;
                                MainActivity.profileTodelete = profile;
                                MainActivity.playParentSound();
                                final String FRAGMENT_TAG = ChildModeDialog.class.getSimpleName();
                                FragmentManager fm = fragmentManager;
                                fm.beginTransaction();
                                // Any ChildModeDialog already shown under the same tag is
                                // dismissed first, so only one is open; fragmentManager comes from
                                // bind and must not be null.
                                DialogFragment prev = (DialogFragment) fm.findFragmentByTag
                                        (FRAGMENT_TAG);
                                if (prev != null) {
                                    prev.dismissAllowingStateLoss();
                                }
                                new ChildModeDialog().show(fm, FRAGMENT_TAG);
                            } else {
                                // Outside child mode the delete starts right away, and child mode
                                // is switched on afterwards.
                                App.get().showLoadingDialog(getContext());
                                executeDeleteChild(profile);
                                dialog.dismiss();
                                Preferences.setChildMode(getContext(), true);
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface
                            .OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
            return true;
        }
        return false;
    }

    private void executeDeleteChild(User child) {
        // Deletion runs in MireLioService: the intent carries the action deleteChild and the User
        // under the extra child.
        Intent intent = new Intent(context, MireLioService.class);
        intent.setAction("deleteChild");
        intent.putExtra("child", child);
        context.startService(intent);
    }
}
