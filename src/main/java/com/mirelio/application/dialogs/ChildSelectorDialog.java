/*
 * Lets the user pick a child profile from a horizontal list that may end with an "add new user"
 * placeholder. onCreate starts MireLioService to sync children when online or load them otherwise.
 * The list is built when a LoadChildrenEvent reaches the bus, which is subscribed only while the
 * dialog is resumed. Choosing a real child reads its ChildProfile from ManabookCache, posts a
 * ChildProfileLoadedEvent and closes. Created and deleted events update the adapter in place, and
 * removing the last real child clears the stored current child.
 */
package com.mirelio.application.dialogs;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mirelio.application.R;
import com.mirelio.application.adapter.ChildSelectorAdapter;
import com.mirelio.application.comparators.AgeComparator;
import com.mirelio.application.events.ChildCreatedEvent;
import com.mirelio.application.events.ChildDeletedEvent;
import com.mirelio.application.events.ChildProfileLoadedEvent;
import com.mirelio.application.events.CurrentChildChangedEvent;
import com.mirelio.application.events.EventBus;
import com.mirelio.application.events.LoadChildrenEvent;
import com.mirelio.application.models.ChildProfile;
import com.mirelio.application.services.MireLioService;
import com.mirelio.application.utils.LayoutUtils;
import com.mirelio.application.utils.Preferences;
import com.mirelio.application.utils.Utils;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import jp.co.prirevia.manabook.api.cache.ManabookCache;
import jp.co.prirevia.manabook.api.error.ManabookException;
import jp.co.prirevia.manabook.api.models.User;

public class ChildSelectorDialog extends DialogFragment {

    public static final String TAG = ChildSelectorDialog.class.getSimpleName();

    @BindView(R.id.child_profile_selector_recycler)
    RecyclerView mProfileRecycler;

    @BindView(R.id.child_profile_selector_progress)
    ProgressBar mProgressBar;

    @BindView(R.id.child_selector_title)
    TextView mTitle;

    ChildSelectorAdapter adapter;

    private ManabookCache mCache;

    /**
     * Stores the flag in the arguments bundle so it survives recreation; onCreate reads it back
     * with a default of true.
     */
    public static ChildSelectorDialog newInstance(boolean showAddChild){
        ChildSelectorDialog f = new ChildSelectorDialog();
        Bundle args = new Bundle();
        args.putBoolean("showAddChild", showAddChild);
        f.setArguments(args);

        return f;
    }

    private EventBus mBus;
    boolean showAddChild = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.child_profile_selector, container, false);
        ButterKnife.bind(this, v);

        afterViewsLoad();

        return v;
    }

    private int first_appear = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opened in each onCreate and used to look up a profile by user id when a child is chosen.
        mCache = ManabookCache.getCache(getContext(), "kidintdb");
        mBus = EventBus.getInstance();
        showAddChild = getArguments().getBoolean("showAddChild", true);

        // Starts exactly one of the two MireLioService actions, chosen by whether the device has
        // internet.
        if(Utils.hasInternet(getActivity())){
            executeSyncChildren();
        }else {
            executeLoadChildren();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setCancelable(false);

        FrameLayout container = new FrameLayout(getActivity());
        Dialog dialog = new Dialog(getActivity());
        dialog.setCanceledOnTouchOutside(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(container);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();

        mBus.register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        mBus.unregister(this);
    }

    void afterViewsLoad(){
        // The spinner stays visible until a LoadChildrenEvent or ManabookException arrives.
        mProgressBar.setVisibility(View.VISIBLE);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mProfileRecycler.setLayoutManager(layoutManager);

        if(mTitle != null) {
            mTitle.setTypeface(LayoutUtils.getCookiesNewTypeface(getActivity()));
        }
    }

    @Subscribe
    public void onChildLoadEvent(LoadChildrenEvent event){
        // Each load event builds a new adapter, so earlier additions or deletions are replaced by
        // the event's list.
        adapter = new ChildSelectorAdapter(getActivity());
        adapter.setFragmentManager(getActivity().getSupportFragmentManager());

        // Copied so the placeholder can be appended without changing the event's own list.
        List<User> temp = new ArrayList<>(event.getChildren());
        // The placeholder is always added when there are no children, even if showAddChild is
        // false, so the list is never empty.
        if(showAddChild || temp.size() == 0) {
            if(first_appear == 0 && temp.size() == 0){
                first_appear++;
            }

            User nuevo = new User();
            nuevo.setUsername("add_new_user");
            Calendar now = Calendar.getInstance();
            now.setTime(new Date());
            // Gives the placeholder a birthday 15 days from now. AgeComparator sorts by this date,
            // so it decides where the placeholder lands.
            now.add(Calendar.DAY_OF_MONTH, 15);
            nuevo.setBirthday(now.getTime());
            temp.add(nuevo);
        }

        List<User> data = new ArrayList<>();
        for(User u : temp){
            // Lists only users with a non-empty auth token, plus the placeholder, which is
            // recognised by its username.
            if(!u.getAuthToken().equals("")){
                data.add(u);
            }else{
                if(u.getUsername().equals("add_new_user")) {
                    data.add(u);
                }
            }
        }

        Collections.sort(data, new AgeComparator());
        adapter.setData(data);
        mProfileRecycler.setAdapter(adapter);
        mProgressBar.setVisibility(View.GONE);
    }

    @Subscribe
    public void onManabookException(ManabookException exception){
        mProgressBar.setVisibility(View.GONE);
    }

    @Subscribe
    public void onCurrentChildChangedEvent(CurrentChildChangedEvent event){
        // Taps on the placeholder are ignored here, so the dialog stays open.
        if(!event.getUser().getUsername().equals("add_new_user")) {
            ChildProfile profile = mCache.get(event.getUser().getId(), ChildProfile.class);

            // Posted before dismiss, carrying the cached profile for that id together with the
            // user.
            mBus.post(new ChildProfileLoadedEvent(profile, event.getUser()));

            dismiss();
        }
    }

    @Subscribe
    public void onChildDeletedEvent(ChildDeletedEvent event){
        adapter.deleteUser(event.getUser());
        // When nothing or only the placeholder remains, the stored current child is set to empty
        // values.
        if(adapter.getData().size() == 0 || (adapter.getData().size() == 1 && adapter.getData().get(0).getUsername().equals("add_new_user"))){
            Preferences.setCurrentChild(getActivity(), "", "");
        }
    }

    @Subscribe
    public void onChildCreatedEvent(ChildCreatedEvent event){
        // Appends the new user to the adapter built by the last load event.
        adapter.addUser(event.getUser());
    }

    private void executeSyncChildren(){
        // Selects the service operation by action name; onCreate uses this one when internet is
        // available.
        Intent syncChildren = new Intent(getActivity(), MireLioService.class);
        syncChildren.setAction("syncChildren");
        getActivity().startService(syncChildren);
    }

    private void executeLoadChildren(){
        Intent loadChildren = new Intent(getActivity(), MireLioService.class);
        loadChildren.setAction("loadChildren");
        getActivity().startService(loadChildren);
    }
}
