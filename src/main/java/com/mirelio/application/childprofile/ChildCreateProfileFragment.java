/*
 * Shows a full-screen dialog for building a new child profile: a name, an age from 0 to 8+, a
 * gender, and an avatar and a background chosen from the enabled entries of a fresh ChildProfile.
 * Saving starts MireLioService with a createChild action. Replies come back over the event bus,
 * which the fragment is registered on only between onResume and onPause. On ChildCreatedEvent it
 * settles the avatar and background, writes them into the user's metadata, requests updateChild,
 * inserts the profile into the local cache and posts ChildProfileCreatedEvent. ChildUpdatedEvent
 * then updates the cached profile, posts ChildProfileLoadedEvent and dismisses the dialog.
 */
package com.mirelio.application.childprofile;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.mirelio.application.R;
import com.mirelio.application.adapter.ChildResourceAdapter;
import com.mirelio.application.dialogs.ChildResourceGridDialog;
import com.mirelio.application.events.ChildCreateErrorEvent;
import com.mirelio.application.events.ChildCreatedEvent;
import com.mirelio.application.events.ChildProfileCreatedEvent;
import com.mirelio.application.events.ChildProfileEditedEvent;
import com.mirelio.application.events.ChildProfileLoadedEvent;
import com.mirelio.application.events.ChildUpdatedEvent;
import com.mirelio.application.events.EventBus;
import com.mirelio.application.models.ChildProfile;
import com.mirelio.application.models.ChildResource;
import com.mirelio.application.services.MireLioService;
import com.mirelio.application.utils.App;
import com.mirelio.application.utils.Utils;
import com.squareup.otto.Subscribe;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jp.co.prirevia.manabook.api.cache.ManabookCache;
import jp.co.prirevia.manabook.api.error.ManabookException;
import jp.co.prirevia.manabook.api.models.User;

/**
 * The save button also works as an in-flight flag. onSaveClick disables it while a create request
 * is pending, and it is enabled again on ChildCreateErrorEvent, on an empty name or on
 * ChildUpdatedEvent.
 */
public class ChildCreateProfileFragment extends DialogFragment {

    private static final String TAG = ChildCreateProfileFragment.class.getSimpleName();

    @BindView(R.id.child_profile_create_main) View mainView;
    @BindView(R.id.child_profile_edit_name) EditText mProfileName;
    @BindView(R.id.child_profile_create_boy_txt) ImageView mBoyButton;
    @BindView(R.id.child_profile_create_girl_txt) ImageView mGirlButton;
    @BindView(R.id.child_profile_edit_avatar_recycler) RecyclerView mAvatarRecycler;
    @BindView(R.id.child_profile_edit_background_recycler) RecyclerView mBackgroundRecycler;
    @BindView(R.id.child_profile_picture) ImageView mProfilePicture;
    @BindView(R.id.child_profile_bg) ImageView mProfileBackground;
    @BindView(R.id.child_profile_view_name) TextView mProfileNameView;
    @BindView(R.id.avatar_selector_title) TextView mAvatarSelectorTitle;
    @BindView(R.id.background_selector_title) TextView mBackgroundSelectorTitle;
    @BindView(R.id.name_title) TextView mNameTitle;
    @BindView(R.id.age_title) TextView mAgeTitle;
    @BindView(R.id.gender_title) TextView mGenderTitle;
    @BindView(R.id.age_numberPicker) NumberPicker mAgeUser;
    @BindView(R.id.child_profile_create_save) ImageView childProfileCreateSave;



    private ChildResourceAdapter avatarAdapter;
    private ChildResourceAdapter bgAdapter;
    /**
     * Labels for the age picker. The picker value i is the age in years, so the last label, value
     * 8, stands for eight or older and gives a birthday eight years back.
     */
    final String[] valuesNumberPicker= {"0 ","1 ","2 ","3 ","4 ","5 ","6 ","7 ","8+"};
    /**
     * Starts as the moment the fragment was created. onSaveClick replaces it, and if the date
     * parse there fails, the previous value is sent instead.
     */
    private Date selectedBirthday = new Date();
    private boolean isFemale = false;


    /**************************************** FIELDS *****************************************/
    private EventBus mBus;
    private User mUser;

    /**
     * Read only by outsideClick: a tap on the backdrop dismisses the dialog only while this is
     * true.
     */
    Boolean isClosable = true;

    /**
     * Full resource names passed to getIdentifier with no default type or package, so they must be
     * complete names; a name that matches nothing resolves to 0.
     */
    public String selectedAvatarId = null;
    public String selectedBackgroundId = null;
    /**
     * Set only by onProfileEdited. While false, onChildCreatedEvent ignores the preselected id and
     * picks a default by gender.
     */
    private boolean wasAvatarChanged = false;
    private boolean wasBackgroundChanged = false;
    /**
     * Supplies the avatar and background lists. It later receives the server id, name and current
     * choices and is stored in the cache.
     */
    private ChildProfile tempProfile = new ChildProfile();
    /**
     * Blocks saving until girlClick or boyClick has run.
     */
    private boolean noGenderSelected = true;



    /************************************* LIFE-CYCLE ******************************************/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.child_profile_create, container, false);
        // Must run before afterViewsLoad, which uses the bound fields. It also attaches the click
        // handlers.
        ButterKnife.bind(this, view);
        afterViewsLoad();
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken here, before onResume first registers on it.
        mBus = EventBus.getInstance();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog starts with an empty FrameLayout. DialogFragment later installs the view
        // returned by onCreateView as the dialog content.
        FrameLayout dialogContent = new FrameLayout(getActivity());
        Dialog dialog = new Dialog(getActivity());
        dialog.setCanceledOnTouchOutside(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogContent);
        // A transparent, full-size, fullscreen window lets the root layout cover the whole screen,
        // so its outer area works as the backdrop that outsideClick handles.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Events posted while the fragment is paused, such as a ChildCreatedEvent, are not
        // delivered to it.
        mBus.register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        mBus.unregister(this);
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    /**
     * Preselects the avatar at index 1 and the background at index 0 of the full lists, not the
     * filtered ones. The avatar list therefore needs at least two entries and the background list
     * at least one.
     */
    void afterViewsLoad() {

        List<ChildResource> avatarsAvailable = getOnlyAvailable(tempProfile.getAvatars());
        List<ChildResource> bgAvailable = getOnlyAvailable(tempProfile.getBackgrounds());


        // These are the same indexes that onChildCreatedEvent uses for a male child when nothing
        // was picked.
        selectedAvatarId  = tempProfile.getAvatars().get(1).getEnableResId();
        selectedBackgroundId = tempProfile.getBackgrounds().get(0).getEnableResId();

        //Avatars recycler
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mAvatarRecycler.setLayoutManager(layoutManager);
        avatarAdapter = new ChildResourceAdapter(getActivity());
        // The highlight is set before the data, so the first bind already marks the preselected
        // entry.
        avatarAdapter.setSelectedResId(selectedAvatarId);
        avatarAdapter.setData(avatarsAvailable);
        mAvatarRecycler.setAdapter(avatarAdapter);
        //Background recycler
        LinearLayoutManager bgRecyclerManager = new LinearLayoutManager(getActivity());
        bgRecyclerManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mBackgroundRecycler.setLayoutManager(bgRecyclerManager);
        bgAdapter = new ChildResourceAdapter(getActivity());
        bgAdapter.setSelectedResId(selectedBackgroundId);
        bgAdapter.setData(bgAvailable);
        mBackgroundRecycler.setAdapter(bgAdapter);
        //setting up image views
        mProfilePicture.setImageResource(getResources().getIdentifier(selectedAvatarId, null , null));
        mProfileBackground.setImageResource(getResources().getIdentifier(selectedBackgroundId, null , null));
        // Keeps the name label drawn above the picture and background previews that share its
        // parent.
        mProfileNameView.bringToFront();
        //textview profile name
        mProfileName.addTextChangedListener(new TextWatcher() {
            // Mirrors every edit into the preview label.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mProfileNameView.setText(s);
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            public void afterTextChanged(Editable s) {
            }
        });
        //number picker
        mAgeUser.setMinValue(0);
        // A maximum of length - 1 = 8 maps values 0 to 8 one-to-one onto the nine labels.
        mAgeUser.setMaxValue(valuesNumberPicker.length-1);
        mAgeUser.setDisplayedValues(valuesNumberPicker);
        // Scrolling past "8+" wraps back to "0".
        mAgeUser.setWrapSelectorWheel(true);
        // Stops the picker's inner EditText from taking focus, so the age can only be scrolled,
        // not typed.
        mAgeUser.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        Typeface fontTT = Typeface.createFromAsset(getActivity().getAssets(),"fonts/CookiesNew.ttf");
        setNumberPickerTextColor(mAgeUser,Color.WHITE, fontTT);
        
        mAvatarSelectorTitle.setTypeface(fontTT);
        mBackgroundSelectorTitle.setTypeface(fontTT);
        mNameTitle.setTypeface(fontTT);
        mProfileNameView.setTypeface(fontTT);
        mAgeTitle.setTypeface(fontTT);
        mGenderTitle.setTypeface(fontTT);
        mProfileName.setTypeface(fontTT);
    }

    /**
     * Keeps the enabled entries in their original order in a new list and leaves the input
     * untouched. An empty input gives an empty list.
     */
    public List<ChildResource> getOnlyAvailable(List<ChildResource> fullList) {
        List<ChildResource> availableList = new ArrayList<ChildResource>();
        for (int i = 0; i < fullList.size(); i++) {
            if (fullList.get(i).isEnabled()) {
                availableList.add(fullList.get(i));
            }
        }
        return availableList;
    }

    /**
     * Colours both the picker's selected-value EditText and, through the private
     * mSelectorWheelPaint field, the other wheel items. getDeclaredField looks only at the runtime
     * class itself, so it finds the field only when the picker is a plain NumberPicker. Returns
     * true after the first EditText child succeeds, and false if there is none or every attempt
     * threw.
     */
    public boolean setNumberPickerTextColor(NumberPicker numberPicker, int color, Typeface typeface) {
        final int count = numberPicker.getChildCount();
        for(int i = 0; i < count; i++){
            View child = numberPicker.getChildAt(i);
            if(child instanceof EditText){
                try{
                    Field selectorWheelPaintField = numberPicker.getClass().getDeclaredField("mSelectorWheelPaint");
                    selectorWheelPaintField.setAccessible(true);
                    ((Paint)selectorWheelPaintField.get(numberPicker)).setColor(color);
                    ((EditText)child).setTypeface(typeface);
                    ((EditText)child).setTextColor(color);
                    numberPicker.invalidate();
                    return true;
                }
                catch(Exception e){
                    Log.w("NumberPickerTextColor", e);
                }
            }
        }
        return false;
    }


    /**************************************** CLICK *******************************************/
    @OnClick(R.id.btn_back) void dismissDialog() {
        dismiss();
    }

    /**
     * Opens ChildResourceGridDialog for the given adapter through the activity's support
     * FragmentManager, tagged with that dialog's simple class name.
     */
    public void showDialog(ChildResourceAdapter adapter, int origin) {

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        // Create and show the dialog.
        ChildResourceGridDialog gridDialog = new ChildResourceGridDialog(adapter, origin);
        gridDialog.show(fragmentManager, ChildResourceGridDialog.class.getSimpleName());
    }


    /************************************* EVENTS **********************************************/
    @Subscribe public void onBookSyncError(ManabookException exception) {
        Log.d(TAG, "Failed to load child profile", exception);
        Toast.makeText(getActivity(), getString(R.string.error_tryagain), Toast.LENGTH_LONG).show();
    }

    @Subscribe public void onChildCreateError(ChildCreateErrorEvent event) {
        // Lets the user press save again after a failed create.
        childProfileCreateSave.setEnabled(true);
    }


    @OnClick(R.id.child_profile_create_main) void outsideClick() {
        if (isClosable) {
            dismiss();
        }
    }

    /**
     * An empty handler still makes the form clickable, so taps inside it are consumed there
     * instead of reaching the backdrop and closing the dialog.
     */
    @OnClick(R.id.child_profile_create_form) void formClick() {
    }



    @OnClick(R.id.child_profile_create_save) void onSaveClick() {

        // The gender check runs first; when it fails, the button stays enabled.
        if(noGenderSelected) {
            Toast toast= Toast. makeText(getActivity(),getString(R.string.create_child_profile_gender_error_message), Toast. LENGTH_SHORT);
            toast.show();
        }else {
            childProfileCreateSave.setEnabled(false);
            Boolean isValid = true;

            // An empty name enables the button again and clears isValid. The birthday is still
            // computed, but no request is sent.
            if (TextUtils.isEmpty(mProfileName.getText())) {
                Toast toast = Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.childselector_newkid_error_emptyname), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                isValid = false;
                childProfileCreateSave.setEnabled(true);
            }
            int age = mAgeUser.getValue();
            try {
                // Keeps today's month and day and moves the year back by the picked age: with the
                // current year Y and picker value 3, the birthday is Y-3.
                int yearBirthday = Calendar.getInstance().get(Calendar.YEAR) - age;
                int monthBirthday = Calendar.getInstance().get(Calendar.MONTH);
                int dayBirthday = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);

                final SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
                // Calendar months are zero-based, the format expects 1-12
                Date date = dateFormat.parse((monthBirthday + 1) + "/" + dayBirthday + "/" + yearBirthday);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                selectedBirthday = calendar.getTime();

            } catch (Exception e) {
                Log.e("DateError", e.toString());
            }

            if (isValid && !childProfileCreateSave.isEnabled()) {
                // Dismissed again in onChildUpdatedEvent.
                App.get().showLoadingDialog(getActivity());
                 // The last name is sent empty, and the gender is derived from isFemale.
                 executeCreateChild(mProfileName.getText().toString(), "", selectedBirthday, isFemale ? User.Gender.FEMALE : User.Gender.MALE);
                }
            }
    }


    /**
     * Applies a resource pick posted on the bus: it stores the name, moves the adapter highlight,
     * updates the preview and sets the changed flag so onChildCreatedEvent keeps the pick. Other
     * resource types fall through unchanged.
     */
    @Subscribe public void onProfileEdited(final ChildProfileEditedEvent event) {
          switch (event.getResourceType()) {
            case BACKGROUND:
                selectedBackgroundId = event.getResourceName();
                bgAdapter.setSelectedResId(selectedBackgroundId);
                mProfileBackground.setImageResource(getResources().getIdentifier(selectedBackgroundId, null, null));
                wasBackgroundChanged = true;
                break;
            case AVATAR:
                selectedAvatarId = event.getResourceName();
                avatarAdapter.setSelectedResId(selectedAvatarId);
                mProfilePicture.setImageResource(getResources().getIdentifier(selectedAvatarId, null, null));
                wasAvatarChanged = true;
                break;
        }
    }

    @Subscribe
    public void onChildCreatedEvent(ChildCreatedEvent event) {
        tempProfile.setId(event.getUser().getId());
        tempProfile.setName(event.getUser().getFullName().trim());
        // An explicit pick wins. Otherwise a male child gets background 0 and any other gender
        // gets background 1.
        if(wasBackgroundChanged) {
            tempProfile.setCurrentBackgroundId(selectedBackgroundId);
        }else {
                   if (event.getUser().getGender().equals(User.Gender.MALE)){
                       tempProfile.setCurrentBackgroundId(tempProfile.getBackgrounds().get(0).getEnableResId());
                   }else {
                       tempProfile.setCurrentBackgroundId(tempProfile.getBackgrounds().get(1).getEnableResId());
                   }
        }

        // An explicit pick wins. Otherwise a male child gets avatar 1 and any other gender gets
        // avatar 0.
        if(wasAvatarChanged) {
            tempProfile.setCurrentAvatarId(selectedAvatarId);
        }else {
                   if (event.getUser().getGender().equals(User.Gender.MALE)){
                       tempProfile.setCurrentAvatarId(tempProfile.getAvatars().get(1).getEnableResId());
                   }else {
                       tempProfile.setCurrentAvatarId(tempProfile.getAvatars().get(0).getEnableResId());
                   }
        }
        // Syncs the selection with the final choice so that onChildUpdatedEvent stores the same
        // ids.
        selectedAvatarId = tempProfile.getCurrentAvatarId();
        selectedBackgroundId = tempProfile.getCurrentBackgroundId();
        mUser = event.getUser();
        // Stores values derived by Utils.getResNumberFromId from the chosen ids under the metadata
        // keys "avatar" and "background". Together with metaVersion, they are sent in the update
        // below.
        mUser.setMetaAttribute("avatar", Utils.getResNumberFromId(selectedAvatarId,tempProfile.getAvatars()));
        mUser.setMetaAttribute("background", Utils.getResNumberFromId(selectedBackgroundId,tempProfile.getBackgrounds()));
        // The metadata is copied into a HashMap, which putExtra accepts as a Serializable.
        executeUpdateChild(
                event.getUser().getId(),
                event.getUser().getFirstName(),
                event.getUser().getLastName(),
                event.getUser().getBirthday(),
                event.getUser().getGender(),
                mUser.getMetaVersion(),
                new HashMap<>(mUser.getMetadata())
        );
        // The cache is opened for this one insert and closed at once. The insert happens before
        // the update reply arrives.
        ManabookCache cache = ManabookCache.getCache(getActivity(),"kidintdb");
        cache.insert(tempProfile);
        ManabookCache.closeCache(cache);
        mBus.post(new ChildProfileCreatedEvent(tempProfile));
    }

    @Subscribe
    public void onChildUpdatedEvent(ChildUpdatedEvent event) {
        // The name is taken from the edit field as typed, while the creation handler stored the
        // trimmed full name from the server.
        mUser = event.getUser();
        tempProfile.setCurrentAvatarId(selectedAvatarId);
        tempProfile.setCurrentBackgroundId(selectedBackgroundId);
        tempProfile.setName(mProfileName.getText().toString());
        ManabookCache cache = ManabookCache.getCache(getActivity(),"kidintdb");
        // Uses update, not insert, because onChildCreatedEvent already inserted this profile.
        cache.update(tempProfile);
        ManabookCache.closeCache(cache);
        mBus.post(new ChildProfileLoadedEvent(tempProfile,mUser));
        // Enables the save button again, hides the loading dialog shown in onSaveClick and closes
        // this dialog.
        childProfileCreateSave.setEnabled(true);
        App.get().dismissLoadingDialog();
        dismiss();

    }

    /**
     * Marks the child as female and dims the boy button to 80 while raising the girl button.
     */
    @OnClick(R.id.child_profile_create_girl_txt) void girlClick() {
        isFemale = true;
        noGenderSelected = false;
        // setImageAlpha exists from API 16 onward, the first level above ICE_CREAM_SANDWICH_MR1.
        // Older devices use ImageView.setAlpha(int) instead.
        if( Build.VERSION. SDK_INT > Build.VERSION_CODES. ICE_CREAM_SANDWICH_MR1){
            mBoyButton.setImageAlpha(80);
            mGirlButton.setImageAlpha(500);
        }else {
            mBoyButton.setAlpha(80);
            mGirlButton.setAlpha(500);
        }
    }

    /**
     * The mirror of girlClick: marks the child as male and dims the girl button.
     */
    @OnClick(R.id.child_profile_create_boy_txt) void boyClick() {
        isFemale = false;
        noGenderSelected = false;
        if( Build.VERSION. SDK_INT > Build.VERSION_CODES. ICE_CREAM_SANDWICH_MR1) {
            mBoyButton.setImageAlpha(500);
            mGirlButton.setImageAlpha(80);
        }else {
            mBoyButton.setAlpha(500);
            mGirlButton.setAlpha(80);
        }
    }

    /**
     * Sends the birthday as epoch milliseconds and the gender as a Serializable enum. The fragment
     * handles the result through ChildCreatedEvent or ChildCreateErrorEvent.
     */
    private void executeCreateChild(String firstName, String lastName, Date birthday, User.Gender gender) {
        Intent intent = new Intent(getActivity(), MireLioService.class);
        intent.setAction("createChild");
        intent.putExtra("firstName",firstName);
        intent.putExtra("lastName",lastName);
        intent.putExtra("birthDay",birthday.getTime());
        intent.putExtra("gender",gender);
        getActivity().startService(intent);
    }

    /**
     * Unlike the create call, this one carries the server id plus metaVersion and the metadata
     * map. The fragment handles the result through ChildUpdatedEvent.
     */
    private void executeUpdateChild(String id, String firstName, String lastName, Date birthday, User.Gender gender, int metaVersion, HashMap<String, String> metadata) {
        Intent intent = new Intent(getActivity(), MireLioService.class);
        intent.setAction("updateChild");
        intent.putExtra("id",id);
        intent.putExtra("firstName",firstName);
        intent.putExtra("lastName",lastName);
        intent.putExtra("birthDay",birthday.getTime());
        intent.putExtra("gender",gender);
        intent.putExtra("metaVersion",metaVersion);
        intent.putExtra("metadata",metadata);
        getActivity().startService(intent);
    }
}
