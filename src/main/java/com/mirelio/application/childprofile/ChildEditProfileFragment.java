/*
 * Shows a full-screen dialog that cannot be cancelled by back press or outside touch, where a
 * child's avatar, background, name, age and gender are edited and saved. onCreate gets the event
 * bus and opens the cache; onCreateView binds the views and styles them; onResume registers on the
 * bus and asks MireLioService for the current profile. The result arrives as
 * ChildProfileLoadedEvent, which fills mUser, mProfile, the adapters and the views. Resource picks
 * arrive as ChildProfileEditedEvent and change the selected ids. onSaveOnClick writes everything
 * into mUser and mProfile, sends an update intent, caches the profile and dismisses. The gender
 * and save handlers use mUser, so they need the load event to have arrived first.
 */
package com.mirelio.application.childprofile;

import android.app.Dialog;
import android.content.Context;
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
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
import com.mirelio.application.events.ChildProfileEditedEvent;
import com.mirelio.application.events.ChildProfileLoadFailedEvent;
import com.mirelio.application.events.ChildProfileLoadedEvent;
import com.mirelio.application.events.EventBus;
import com.mirelio.application.models.ChildProfile;
import com.mirelio.application.models.ChildResource;
import com.mirelio.application.services.MireLioService;
import com.mirelio.application.utils.App;
import com.mirelio.application.utils.ChildResourceData;
import com.mirelio.application.utils.FlurryHelper;
import com.mirelio.application.utils.Utils;
import com.squareup.otto.Subscribe;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jp.co.prirevia.manabook.api.cache.ManabookCache;
import jp.co.prirevia.manabook.api.error.ManabookException;
import jp.co.prirevia.manabook.api.models.User;

public class ChildEditProfileFragment extends DialogFragment {
    /**
     * Log tag for the load-failure and save-failure messages.
     */
    public static final String TAG = ChildEditProfileFragment.class.getSimpleName();

    @BindView(R.id.child_profile_edit_avatar_recycler) RecyclerView mAvatarRecycler;
    @BindView(R.id.child_profile_edit_background_recycler) RecyclerView mBackgroundRecycler;
    @BindView(R.id.child_profile_edit_name) EditText mProfileName;
    @BindView(R.id.child_profile_view_name) TextView mTextViewName;
    @BindView(R.id.child_profile_picture) ImageView mProfilePicture;
    @BindView(R.id.child_profile_bg) ImageView mProfileBackground;
    @BindView(R.id.child_profile_edit_boy_txt) ImageView mBoyButton;
    @BindView(R.id.child_profile_edit_girl_txt) ImageView mGirlButton;
    @BindView(R.id.avatar_selector_title) TextView mAvatarSelectorTitle;
    @BindView(R.id.background_selector_title) TextView mBackgroundSelectorTitle;
    @BindView(R.id.name_title) TextView mNameTitle;
    @BindView(R.id.age_title) TextView mAgeTitle;
    @BindView(R.id.gender_title) TextView mGenderTitle;
    /**
     * Picker position is the age in whole years, from 0 to 8, and position 8 is shown as "8+".
     */
    @BindView(R.id.age_numberPicker) NumberPicker mAgeUser;

    private ManabookCache mCache;
    private EventBus mBus;
    private User mUser;
    private ChildProfile mProfile;
    private List<ChildResource> avatarData;
    private List<ChildResource> backgroundData;
    private ChildResourceAdapter avatarAdapter;
    private ChildResourceAdapter bgAdapter;
    private Date selectedBirthday;

    /**
     * Both ids are null until a profile loads or a pick arrives. The load handler only fills them
     * while they are still null, so a pick survives the reload that each onResume starts.
     */
    public String selectedAvatarId = null;
    public String selectedBackgroundId = null;
    /**
     * Each flag is set by a pick event. On save, each true flag counts one unlockable action.
     */
    private boolean wasAvatarChanged = false;
    private boolean wasBackgroundChanged = false;

    /**
     * Calendar years set when the profile loads. Save compares the picker against their clamped
     * difference to see whether the age was changed.
     */
    private int yearToday = 0;
    private int yearOfUser = 0;
    /**
     * Labels for picker positions 0 to 8. length - 1 (8) is the highest age the picker can hold.
     */
    final String valuesNumberPicker[] = {"0 ", "1 ", "2 ", "3 ", "4 ", "5 ", "6 ", "7 ", "8+"};

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // attachToRoot is false because DialogFragment places the returned view in its dialog
        // itself.
        final View view = inflater.inflate(R.layout.child_profile_edit, container, false);

        // Binding must come before afterViewsLoad, which uses the bound fields.
        ButterKnife.bind(this, view);
        afterViewsLoad();

        return view;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBus = EventBus.getInstance();
        // The cache opened here is closed in onDestroy.
        mCache = ManabookCache.getCache(getActivity(), "kidintdb");
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // Disables back-press cancel, so the dialog closes only through back, save or a failed
        // load, each of which calls dismiss.
        setCancelable(false);

        // The empty FrameLayout is only a placeholder. DialogFragment replaces it with the view
        // from onCreateView.
        final FrameLayout frameLayout = new FrameLayout(getActivity());
        final Dialog dialog = new Dialog(getActivity());
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(frameLayout);
        // A transparent window background, full-parent size and the fullscreen flag let the layout
        // cover the whole screen with no dialog frame or status bar.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering before the load request means the loaded or failed event has a subscriber
        // when it is posted.
        mBus.register(this);

        // Each resume starts a fresh load, which rebuilds the adapters and views in
        // onChildProfileLoaded.
        executeLoadCurrentChildProfile();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        mBus.unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        ManabookCache.closeCache(mCache);
    }

    void afterViewsLoad() {

        // The loading dialog stays up until onChildProfileLoaded or onChildProfileLoadFailed
        // dismisses it.
        App.get().showLoadingDialog(getActivity());

        //Layout horizontal setting for avatar and background
        LinearLayoutManager avatarLayoutManager = new LinearLayoutManager(getActivity());
        avatarLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mAvatarRecycler.setLayoutManager(avatarLayoutManager);

        LinearLayoutManager backgroundLayoutManager = new LinearLayoutManager(getActivity());
        backgroundLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mBackgroundRecycler.setLayoutManager(backgroundLayoutManager);

        // Range 0 to 8 matches the nine labels. Wrapping lets a scroll past "8+" come back to "0
        // ".
        mAgeUser.setMinValue(0);
        mAgeUser.setMaxValue(valuesNumberPicker.length - 1);
        mAgeUser.setDisplayedValues(valuesNumberPicker);
        mAgeUser.setWrapSelectorWheel(true);

        // Blocking descendant focus stops the picker's inner text field from taking focus or
        // opening the keyboard, so the age can only be scrolled.
        mAgeUser.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        final Typeface customFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/CookiesNew.ttf");

        setNumberPickerTextColor(mAgeUser, Color.WHITE, customFont);
        mAvatarSelectorTitle.setTypeface(customFont);
        mBackgroundSelectorTitle.setTypeface(customFont);
        mNameTitle.setTypeface(customFont);
        mTextViewName.setTypeface(customFont);
        mAgeTitle.setTypeface(customFont);
        mGenderTitle.setTypeface(customFont);

        mProfileName.setTypeface(customFont);
    }

    /**
     * Finds the picker's inner EditText and uses reflection on the private mSelectorWheelPaint
     * field to recolour the values drawn on the wheel, then sets the font and colour on the
     * EditText. Returns true at the first success. Returns false if there is no EditText or if
     * every attempt throws. Each failure is logged and the loop moves on.
     */
    public boolean setNumberPickerTextColor(NumberPicker numberPicker, int color, Typeface customFont) {
        final int count = numberPicker.getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = numberPicker.getChildAt(i);
            if (child instanceof EditText) {
                try {
                    final Field selectorWheelPaintField = numberPicker.getClass()
                            .getDeclaredField("mSelectorWheelPaint");
                    selectorWheelPaintField.setAccessible(true);
                    ((Paint) selectorWheelPaintField.get(numberPicker)).setColor(color);
                    ((EditText) child).setTypeface(customFont);
                    ((EditText) child).setTextColor(color);
                    // Redraws so the new paint colour is used.
                    numberPicker.invalidate();
                    return true;
                } catch (final NoSuchFieldException e) {
                    Log.w("NumberPickerTextColor", e);
                } catch (final IllegalAccessException e) {
                    Log.w("NumberPickerTextColor", e);
                } catch (final IllegalArgumentException e) {
                    Log.w("NumberPickerTextColor", e);
                }
            }
        }
        return false;
    }

    @Subscribe
    public void onChildProfileLoaded(final ChildProfileLoadedEvent event) {
        // These two objects are the shared state that the gender handlers and onSaveOnClick later
        // change and send.
        mUser = event.getUser();
        mProfile = event.getChildProfile();

        if (selectedAvatarId == null) {
            selectedAvatarId = mProfile.getCurrentAvatarId();
        }

        if (selectedBackgroundId == null) {
            selectedBackgroundId = mProfile.getCurrentBackgroundId();
        }

        selectedBirthday = mUser.getBirthday();

        avatarData = event.getChildProfile().getAvatars();
        backgroundData = event.getChildProfile().getBackgrounds();

        // New adapters are built on every load. The selected id is set before the data so the
        // first bind already shows the selection.
        avatarAdapter = new ChildResourceAdapter(getActivity());
        avatarAdapter.setSelectedResId(selectedAvatarId);
        avatarAdapter.setData(avatarData);
        mAvatarRecycler.setAdapter(avatarAdapter);

        bgAdapter = new ChildResourceAdapter(getActivity());
        bgAdapter.setSelectedResId(selectedBackgroundId);
        bgAdapter.setData(backgroundData);
        mBackgroundRecycler.setAdapter(bgAdapter);

        //Get the year of the system
        Calendar calendar = Calendar.getInstance();
        // Age uses calendar years only. Born 5 years before the current year gives 5 and position
        // "5 ". Born 10 years before gives 10, which is above 8, so position 8 ("8+"). A birth
        // year later than the current one gives a negative value, so position 0.
        yearToday = calendar.get(Calendar.YEAR);
        calendar.setTime(mUser.getBirthday());
        //Finding the year of the user
        yearOfUser = calendar.get(Calendar.YEAR);

        //Calculating years of age and ensure that is 0 or more and 8 or less
        int year = yearToday - yearOfUser;

        if(year >= 0 && year <= valuesNumberPicker.length - 1) {
            mAgeUser.setValue(year);
        } else if (year > valuesNumberPicker.length - 1) {
            //If the age of the user is greater than the allowed, set it to the highest allowed '8+'
            mAgeUser.setValue(valuesNumberPicker.length - 1);
        } else if (year < 0) {
            mAgeUser.setValue(0);
        }
        // If user is female, the button will be selected
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            if(mUser.getGender().name()=="FEMALE"){
                mBoyButton.setImageAlpha(80);
                mGirlButton.setImageAlpha(255);
            } else {
                mBoyButton.setImageAlpha(255);
                mGirlButton.setImageAlpha(80); }
        } else {
            // use this if the device android version does not have setImageAlpha(int)
            if(mUser.getGender().name()=="FEMALE"){
                mBoyButton.setAlpha(80);
                mGirlButton.setAlpha(255);
            } else {
                mBoyButton.setAlpha(255);
                mGirlButton.setAlpha(80); }
        }

        //load user name
        mProfileName.setText(mUser.getFirstName().trim());

        // Hides the soft keyboard when the name field loses focus.
        mProfileName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });

        mTextViewName.setText(mUser.getFirstName().trim());
        mTextViewName.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // Load saved picture
        mProfilePicture.setImageResource(getResources().getIdentifier(selectedAvatarId, null, null));
        mProfileBackground.setImageResource(getResources().getIdentifier(selectedBackgroundId, null, null));

        // Calls the click handlers so the loaded gender goes through the same path as a tap:
        // mUser's gender and both button alphas.
        if (mUser.getGender().equals(User.Gender.FEMALE)) {
            girlOnClick();
        } else {
            boyOnClick();
        }
        App.get().dismissLoadingDialog();
    }

    @Subscribe
    public void onChildProfileLoadFailed(final ChildProfileLoadFailedEvent event) {
        // A failed load closes the loading dialog and this dialog, since there is nothing to edit.
        Log.e(TAG, "Child profile load failed", event.getCause());
        App.get().dismissLoadingDialog();
        dismiss();
    }

    @Subscribe
    public void onUpdateFailed(final ManabookException exception) {
        Log.e(TAG, "Failed when saving profile", exception);
        mCache.update(mUser);
    }

    @OnClick(R.id.child_profile_edit_save)
    public void onSaveOnClick() {

        // Without a connection, the save is abandoned before any object is changed.
        if (!Utils.hasInternet(getActivity())) {
            Toast.makeText(getActivity(), getString(R.string.error_network_failure_subtitle), Toast.LENGTH_LONG).show();
            return;
        }
        // The loaded age, clamped to 0–8 the same way as in onChildProfileLoaded, is compared with
        // the picker. Born 10 years ago gives 8; if the picker is still at 8, the birthday is left
        // untouched.
        int age = mAgeUser.getValue();

        //Check if the selected age is different than the previous one
        if (Math.max(0, Math.min(yearToday - yearOfUser, valuesNumberPicker.length - 1)) != age) {
            try {
                Calendar calendar = Calendar.getInstance();
                //Calculating the real year of the user
                int newBirthYear = yearToday - age;

                if ((age > yearOfUser && newBirthYear > 0) || (age < yearOfUser && newBirthYear > 0)) {
                    // Get today month
                    int month = Calendar.getInstance().get(Calendar.MONTH);
                    // Get today day
                    int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
                    //Parse and set new date
                    SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
                    // Builds a birthday on today's month and day in the new year. One is added to
                    // the month because Calendar.MONTH counts from 0: May gives index 4, written
                    // as "5/…".
                    calendar.setTime(format.parse((month + 1) + "/" + day + "/" + newBirthYear));
                    mUser.setBirthday(calendar.getTime()); //Set the new Date
                }
                else if ((age > yearOfUser || age < yearOfUser) && newBirthYear <= 0) {
                    //Set as today date
                    mUser.setBirthday(calendar.getTime()); //Set today the date
                }
            } catch (Exception e) {
                // A parse error is only logged. The birthday keeps its old value and the save
                // continues.
                Log.e("DateError", e.toString());
            }
        }

        // Picks are copied into the profile only now, so leaving with back does not store them in
        // mProfile.
        mProfile.setCurrentAvatarId(selectedAvatarId);
        mProfile.setCurrentBackgroundId(selectedBackgroundId);

        mUser.setFirstName(mProfileName.getText().toString());
        mProfile.setName(mProfileName.getText().toString());

        // The metadata stores the value Utils.getResNumberFromId gives for each selected id within
        // the profile's resource list.
        mUser.setMetaAttribute("avatar", Utils.getResNumberFromId(selectedAvatarId, mProfile.getAvatars()));
        mUser.setMetaAttribute("background", Utils.getResNumberFromId(selectedBackgroundId, mProfile.getBackgrounds()));

        // The metadata is copied into a HashMap because executeUpdateChild takes that type and
        // puts it in the intent as an extra.
        executeUpdateChild(
                mUser.getId(),
                mUser.getFirstName(),
                mUser.getLastName(),
                mUser.getBirthday(),
                mUser.getGender(),
                mUser.getMetaVersion(),
                new HashMap<>(mUser.getMetadata())
        );

        // The cache update and the repost let other subscribers see the edited profile at once.
        // This fragment is still registered, so the event reaches it too.
        mCache.update(mProfile);

        mBus.post(new ChildProfileLoadedEvent(mProfile, mUser));

        if (wasAvatarChanged) {
            // Each changed resource counts one edit action toward unlockable content.
            ChildResourceData.getInstance().increaseUnlockable(ChildResourceData.EDIT_PICTURE_ACTION);
        }

        if (wasBackgroundChanged) {
            ChildResourceData.getInstance().increaseUnlockable(ChildResourceData.EDIT_BACKGROUND_ACTION);
        }

        FlurryHelper.logProfileEditEvent(getActivity());

        dismiss();
    }

    @OnClick(R.id.btn_back)
    public void onBackOnClick() {
        // Closes without saving. The picks and name stay out of mProfile and mUser, but a gender
        // tap has already been set on mUser.
        dismiss();
    }

    @Subscribe
    public void onProfileEdited(final ChildProfileEditedEvent event) {
        // Only avatar and background picks are handled. Each one updates the adapter highlight,
        // the preview image and the change flag used by save.
        switch (event.getResourceType()) {
            case AVATAR:
                selectedAvatarId = event.getResourceName();
                avatarAdapter.setSelectedResId(selectedAvatarId);
                mProfilePicture.setImageResource(getResources().getIdentifier(selectedAvatarId, null, null));
                wasAvatarChanged = true;
                break;
            case BACKGROUND:
                selectedBackgroundId = event.getResourceName();
                bgAdapter.setSelectedResId(selectedBackgroundId);
                mProfileBackground.setImageResource(getResources().getIdentifier(selectedBackgroundId, null, null));
                wasBackgroundChanged = true;
                break;
        }
    }

    @OnClick(R.id.child_profile_edit_avatar_button)
    void showAvatarGrid() {
        // Hands the grid dialog this fragment's own adapter, so the grid shows the same resources
        // and selection. The type constant says which kind is being picked.
        showDialog(avatarAdapter, ChildResourceGridDialog.FROM_AVATAR);
    }

    @OnClick(R.id.child_profile_edit_background_button)
    void showBackgroundGrid() {
        showDialog(bgAdapter, ChildResourceGridDialog.FROM_BACKGROUND);
    }

    /**
     * Shows the grid through the activity's fragment manager, with the dialog's class name as its
     * tag.
     */
    public void showDialog(ChildResourceAdapter adapter, int type) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        ChildResourceGridDialog gridDialog = new ChildResourceGridDialog(adapter, type);
        gridDialog.show(fm, ChildResourceGridDialog.class.getSimpleName());
    }

    @OnClick(R.id.child_profile_edit_girl_txt)
    void girlOnClick() {
        // The gender is set on the shared mUser at once. Save sends it with the other fields.
        mUser.setGender(User.Gender.FEMALE);
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            mBoyButton.setImageAlpha(80);
            mGirlButton.setImageAlpha(255);
        } else {
            // use this if the device android version does not have setImageAlpha(int)
            mBoyButton.setAlpha(80);
            mGirlButton.setAlpha(255);
        }

    }

    @OnClick(R.id.child_profile_edit_boy_txt)
    void boyOnClick() {
        mUser.setGender(User.Gender.MALE);
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            mBoyButton.setImageAlpha(255);
            mGirlButton.setImageAlpha(80);
        } else {
            // use this if the device android version does not have setImageAlpha(int)
            mBoyButton.setAlpha(255);
            mGirlButton.setAlpha(80);
        }
    }

    /**
     * Only starts the request. The outcome comes back as a loaded or failed event on the bus.
     */
    private void executeLoadCurrentChildProfile() {
        Intent i = new Intent(getActivity(), MireLioService.class);
        i.setAction("loadCurrentChildProfile");
        getActivity().startService(i);
    }

    private void executeUpdateChild(final String id,
                                    final String firstName,
                                    final String lastName,
                                    final Date birthDay,
                                    final User.Gender gender,
                                    final int metaVersion,
                                    final HashMap<String, String> metadata) {
        // The action and extra keys must match what MireLioService reads for "updateChild".
        Intent i = new Intent(getActivity(), MireLioService.class);
        i.setAction("updateChild");

        i.putExtra("id", id);
        i.putExtra("firstName", firstName);
        i.putExtra("lastName", lastName);
        // The birthday is sent as epoch milliseconds, so it must not be null here.
        i.putExtra("birthDay", birthDay.getTime());
        i.putExtra("gender", gender);
        i.putExtra("metaVersion", metaVersion);
        i.putExtra("metadata", metadata);

        getActivity().startService(i);
    }
}
