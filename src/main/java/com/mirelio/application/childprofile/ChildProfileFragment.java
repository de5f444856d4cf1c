/*
 * Shows one child's profile and offers dialogs to edit the profile, pick another child, or list
 * medals and read books. The profile covers name, avatar and background images, level, medals and
 * the books already read. onCreate gets the shared EventBus and opens the book cache. onCreateView
 * binds the views and shows a loading dialog, and each onResume registers on the bus and asks
 * MireLioService to load the current child profile. The outcome reaches the fragment only through
 * the bus subscribers, which fill the views, build the medal and book adapters and dismiss the
 * dialog. onPause unregisters and dismisses the dialog, and onDestroy closes the cache opened in
 * onCreate.
 */
package com.mirelio.application.childprofile;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.mirelio.application.R;
import com.mirelio.application.adapter.BookProfileRecyclerAdapter;
import com.mirelio.application.adapter.ChildResourceAdapter;
import com.mirelio.application.dialogs.ChildMedalsGridDialog;
import com.mirelio.application.dialogs.ChildSelectorDialog;
import com.mirelio.application.dialogs.ExtendedBookListDialogFragment;
import com.mirelio.application.dialogs.ExtendedReadBookListDialogFragment;
import com.mirelio.application.events.ChildProfileLoadFailedEvent;
import com.mirelio.application.events.ChildProfileLoadedEvent;
import com.mirelio.application.events.EventBus;
import com.mirelio.application.models.ChildResource;
import com.mirelio.application.services.MireLioService;
import com.mirelio.application.utils.App;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import jp.co.prirevia.manabook.api.cache.ManabookCache;
import jp.co.prirevia.manabook.api.error.ManabookException;
import jp.co.prirevia.manabook.api.error.ManabookNotFoundException;
import jp.co.prirevia.manabook.api.models.Book;

/**
 * Child profile: where preferences and progress of specific child on child list can be viewed/edited
 */
public class ChildProfileFragment extends Fragment {


    private static final String TAG = ChildProfileFragment.class.getSimpleName();

    @BindView(R.id.child_profile_last_read_recycler)
    RecyclerView mLastReadRecyclerView;

    @BindView(R.id.childprofile_lastbooksread_title)
    TextView mLastReadtitle;

    @BindView(R.id.child_profile_last_read_error)
    TextView mLastReadError;

    @BindView(R.id.childprofile_badges_title)
    TextView mchildProfileBadgesTitle;

    @BindView(R.id.child_profile_badges_recycler)
    RecyclerView mBadgesRecycler;

    @BindView(R.id.child_profile_level_text)
    TextView profileLevelText;

    @BindView(R.id.child_profile_level_text_subtitle)
    TextView profileLevelTextSub;

    @BindView(R.id.child_profile_level_image)
    ImageView profileLevelImage;

    @BindView(R.id.child_profile_picture)
    ImageView mProfilePicture;

    @BindView(R.id.child_profile_bg)
    ImageView mProfileBackground;

    @BindView(R.id.child_profile_view_name)
    TextView mProfileName;

    @BindView(R.id.child_profile_select_button)
    Button mChildProfileSelectButton;

    @BindView(R.id.child_profile_edit_button)
    Button mChildProfileEditButton;

    @BindView(R.id.child_profile_last_read_button)
    ImageButton childProfileLastReadButton;

    /**
     * Resource names in package:type/entry form, resolved with getIdentifier; they stay null until
     * a loaded profile supplies them, and a later profile with a null id leaves the earlier value
     * in place.
     */
    public String selectedAvatarId = null;
    public String selectedBackgroundId = null;

    /**
     * Filled by onChildProfileLoaded and read by the badge and last-read buttons, so before the
     * first load they are null.
     */
    private List<ChildResource>medalList;
    private List<Book> bookList;
    private ChildResourceAdapter adapter;

    private EventBus mBus;
    /**
     * Opened in onCreate and closed in onDestroy; onChildProfileLoaded reads books from it by id.
     */
    private ManabookCache mCache;

    /**
     * The hosting activity, kept for the error toast.
     */
    private Context mContext;

/*
Override methods
 */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.child_profile, container, false);
        // Binding must come before afterViewsLoad, which uses the bound views.
        ButterKnife.bind(this, view);
        afterViewsLoad();
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBus = EventBus.getInstance();
        mCache = ManabookCache.getCache(getActivity(), "kidintdb");

        setHasOptionsMenu(true);
        // Asks the activity to rebuild its menu so onCreateOptionsMenu adds this fragment's items.
        getActivity().invalidateOptionsMenu();
        getActivity().getWindow().setBackgroundDrawable(null);
        mContext = getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered before the load request, since Otto delivers an event only to objects
        // registered when it is posted.
        mBus.register(this);

        // Runs on every resume, so returning to the fragment reloads the profile.
        executeLoadCurrentChildProfile();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ManabookCache.closeCache(mCache);
    }

    @Override
    public void onPause() {
        super.onPause();
        mBus.unregister(this);

        // Also dismissed here so the loading dialog does not outlive the fragment when no result
        // arrived before pausing.
        App.get().dismissLoadingDialog();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.profile, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }


    /*
    After view load
     */
    void afterViewsLoad(){
        // Shown only when the view is created; a later resume reloads without showing it again.
        App.get().showLoadingDialog(getActivity());
        // Both the read-books list and the badges list scroll horizontally.
        LinearLayoutManager mLastReadLayoutManager = new LinearLayoutManager(getActivity());
        mLastReadLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mLastReadRecyclerView.setLayoutManager(mLastReadLayoutManager);

        LinearLayoutManager mBadgesLayoutManager = new LinearLayoutManager(getActivity());
        mBadgesLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mBadgesRecycler.setLayoutManager(mBadgesLayoutManager);

        // One typeface from the app assets is applied to the name, titles, error text and buttons.
        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/CookiesNew.ttf");
        mProfileName.setTypeface(tf);
        mLastReadtitle.setTypeface(tf);
        mLastReadError.setTypeface(tf);
        mchildProfileBadgesTitle.setTypeface(tf);
        mChildProfileSelectButton.setTypeface(tf);
        mChildProfileEditButton.setTypeface(tf);
        mProfileName.setSelected(true);

    }

    /*
Otto subscribe methods
 */
    @Subscribe
    public void onChildProfileLoaded(ChildProfileLoadedEvent event) {
        if(event.getChildProfile().getCurrentAvatarId() != null) {
            selectedAvatarId = event.getChildProfile().getCurrentAvatarId();
        }
        if(event.getChildProfile().getCurrentBackgroundId() != null) {
            selectedBackgroundId = event.getChildProfile().getCurrentBackgroundId();
        }
        mProfileName.setText(event.getChildProfile().getName());
        if(selectedBackgroundId != null) {
            // getIdentifier with null type and package needs the full package:type/entry form in
            // the stored id.
            mProfileBackground.setImageResource(getResources().getIdentifier(selectedBackgroundId, null, null));
        }
        if(selectedAvatarId != null) {
            mProfilePicture.setImageResource(getResources().getIdentifier(selectedAvatarId, null, null));
        }

        medalList = event.getChildProfile().getMedals();
        bookList = new ArrayList<Book>();

        // Each read book is looked up in the local cache; an id with no cached book is logged and
        // skipped, so the list can hold fewer books than there are ids.
        for(String id : event.getChildProfile().getReadBooksIds()) {
            try {
                bookList.add(mCache.get(id, Book.class));
            } catch (ManabookNotFoundException e) {
                e.printStackTrace();
            }
        }
        if (bookList.isEmpty()) {
            // INVISIBLE hides the button but keeps its space in the layout.
            childProfileLastReadButton.setVisibility(View.INVISIBLE);
        }

        // Kept in a field because badgesButton hands this same adapter to the medals dialog.
        adapter = new ChildResourceAdapter(getActivity());
        adapter.setData(medalList);

        mBadgesRecycler.setAdapter(adapter);

        BookProfileRecyclerAdapter bookAdapter = new BookProfileRecyclerAdapter(getActivity());
        bookAdapter.setData(bookList);
        bookAdapter.setOpenBook(true);
        bookAdapter.setIsLocal(true);
        mLastReadRecyclerView.setAdapter(bookAdapter);

        // With no books the list is removed from the layout and the error text takes its place.
        if(bookList.size()==0) {
            mLastReadRecyclerView.setVisibility(View.GONE);
            mLastReadError.setVisibility(View.VISIBLE);
        }
        else {
            mLastReadRecyclerView.setVisibility(View.VISIBLE);
            mLastReadError.setVisibility(View.GONE);
        }

        App.get().dismissLoadingDialog();
        // The string resource is a format pattern that receives the numeric level.
        profileLevelText.setText (String.format(getString(R.string.childprofile_level_title), event.getChildProfile().getLevel()));
        // The array is indexed from level 1, so level 1 reads entry 0 and the level must lie
        // between 1 and the array's length.
        profileLevelTextSub.setText(getResources().getStringArray(R.array.childprofile_level_animals)[event.getChildProfile().getLevel()-1]);
        // Builds a full resource name; for example level 2 gives the package name followed by
        // :drawable/level_2, which getIdentifier turns into a drawable id.
        String imageName = getActivity().getPackageName()+":drawable/"+String.format("level_%d", event.getChildProfile().getLevel());
        profileLevelImage.setImageResource(getResources().getIdentifier(imageName, null, null));
    }

    @Subscribe
    public void onChildProfileLoadFailed(ChildProfileLoadFailedEvent event) {
        // Logs the cause only; the loading dialog is left for onPause to dismiss.
        Log.e(TAG, "Child profile load failed", event.getCause());
    }

    @Subscribe
    public void onManabookError(ManabookException e) {
        Log.e(TAG, "Failed to load child profile " + e.toString(), e);
        App.get().dismissLoadingDialog();
        Toast.makeText(mContext, getString(R.string.error_tryagain), Toast.LENGTH_LONG).show();
    }
    /*
    Buttons Click Events
     */
    @OnClick(R.id.child_profile_edit_button)
    public void editClicked(){
        FragmentManager fm = getActivity().getSupportFragmentManager();
        ChildEditProfileFragment editFragment = new ChildEditProfileFragment();
        editFragment.show(fm, ChildEditProfileFragment.TAG);
    }

    @OnClick(R.id.child_profile_select_button)
    public void selectClicked(){

        FragmentManager fm = getFragmentManager();
        // Looks for an existing dialog by tag so repeated taps do not stack a second selector.
        ChildSelectorDialog dialog = (ChildSelectorDialog) fm.findFragmentByTag(ChildSelectorDialog.TAG);
        if (dialog == null) {
            ChildSelectorDialog.newInstance(true).show(fm, ChildSelectorDialog.TAG);
        }
    }


    @OnClick(R.id.child_profile_last_read_button)
    public void lastReadButton() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        // A fresh adapter over the same bookList, set up like the one shown inline, feeds the
        // dialog; bookList comes from onChildProfileLoaded.
        BookProfileRecyclerAdapter bookAdapter = new BookProfileRecyclerAdapter(getActivity());
        bookAdapter.setData(bookList);
        bookAdapter.setOpenBook(true);
        bookAdapter.setIsLocal(true);
        ExtendedReadBookListDialogFragment dialog = new ExtendedReadBookListDialogFragment(bookAdapter, getString(R.string.childprofile_lastbooksread_title), ContextCompat.getDrawable(getActivity(), R.drawable.blue_k));
        dialog.show(fm, ExtendedBookListDialogFragment.class.getSimpleName());
    }

    /*
    Badges Click Event
     */
    @OnClick(R.id.child_profile_badges_button)
    public void badgesButton() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        // Gets the current avatar id and the medal adapter built in onChildProfileLoaded, so it
        // shows the same medal list.
        ChildMedalsGridDialog dialog = new ChildMedalsGridDialog(selectedAvatarId, adapter);
            dialog.show(fm, ChildMedalsGridDialog.class.getSimpleName());
    }


    /*
    Private methods
     */
    private void executeLoadCurrentChildProfile() {
        // Starts MireLioService with the action string loadCurrentChildProfile; the result comes
        // back to this fragment only as bus events.
        Intent intent = new Intent(getActivity(), MireLioService.class);
        intent.setAction("loadCurrentChildProfile");
        getActivity().startService(intent);
    }
}
