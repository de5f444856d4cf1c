/*
 * Full-screen dialog that cannot be cancelled. It shows the badges title and a four-column grid
 * backed by an adapter the caller supplies. The adapter and the selected id arrive only through
 * the two-argument constructor, and onCreate dismisses the dialog when the adapter is null.
 * onCreateView finds the views, sets up the title and grid, attaches the adapter and flips to the
 * next flipper child. Appboy sessions follow onStart and onStop, while the event bus and the
 * in-app message manager follow onResume and onPause.
 */
package com.mirelio.application.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.appboy.Appboy;
import com.appboy.ui.inappmessage.AppboyInAppMessageManager;
import com.mirelio.application.R;
import com.mirelio.application.adapter.ChildResourceAdapter;
import com.mirelio.application.events.EventBus;
import com.mirelio.application.utils.LayoutUtils;

public class ChildMedalsGridDialog extends DialogFragment implements View.OnClickListener {

    public static final String TAG = ChildResourceGridDialog.class.getSimpleName();

    private TextView titleView;
    private String selectedResId;
    private EventBus mBus;
    private GridLayoutManager layoutManager;
    private ChildResourceAdapter childResourceAdapter;
    private ViewFlipper mainFlipper;
    private RecyclerView mainRecycler;
    private ImageView backButton, imageIcon;
    /**
     * When this is 0, initView hides the icon view; any other value is shown as a drawable
     * resource.
     */
    private int iconResource = 0;

    /**
     * Leaves the adapter null, and onCreate responds to that by dismissing the dialog.
     */
    public ChildMedalsGridDialog(){
        super();
    }

    public ChildMedalsGridDialog(String selectedResId, ChildResourceAdapter childResourceAdapter){
        super();
        this.selectedResId = selectedResId;
        this.childResourceAdapter = childResourceAdapter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBus = EventBus.getInstance();

        // Four columns in every orientation.
        layoutManager = new GridLayoutManager(getActivity(), 4);

        // Fullscreen theme without a title. setCancelable(false) blocks back presses and outside
        // touches, so the back button is what closes the dialog.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_NoTitleBar_Fullscreen);
        this.setCancelable(false);
        // Recreated by the system: the adapter is not kept, so there is nothing to show
        if (childResourceAdapter == null) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.child_resource_grid, container);

        mainRecycler = (RecyclerView) rootView.findViewById(R.id.child_resource_recycler);
        titleView = (TextView) rootView.findViewById(R.id.child_resource_title);
        backButton = (ImageView) rootView.findViewById(R.id.btn_back);
        imageIcon = (ImageView) rootView.findViewById(R.id.child_resource_icon);
        mainFlipper = (ViewFlipper) rootView.findViewById(R.id.child_resource_flipper);

        initView();
        updateRecycler();

        return rootView;
    }

    void initView(){
        titleView.setTypeface(LayoutUtils.getCookiesNewTypeface(getActivity()));
        backButton.setOnClickListener(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mainRecycler.setLayoutManager(layoutManager);

        titleView.setText(getString(R.string.childprofile_badges_title));

        if (iconResource == 0){
            imageIcon.setVisibility(View.GONE);
        } else {
            imageIcon.setImageResource(iconResource);
        }
    }

    private void updateRecycler(){
        mainRecycler.setAdapter(childResourceAdapter);
        // showNext moves to the child that follows the current one, unlike BooksGridDialog, which
        // picks the recycler by index. What appears therefore depends on the child order in the
        // layout.
        mainFlipper.showNext();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Opens the Appboy session on start and closes it in onStop, so it covers the time the
        // dialog is started.
        Appboy.getInstance(getActivity()).openSession(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        Appboy.getInstance(getActivity()).closeSession(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Bus and in-app message registration are paired with onPause, so both are active only
        // while the dialog is resumed.
        mBus.register(this);
        AppboyInAppMessageManager.getInstance().registerInAppMessageManager(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        mBus.unregister(this);
        AppboyInAppMessageManager.getInstance().unregisterInAppMessageManager(getActivity());
    }

    @Override
    public void onClick(View v) {
        // The back button is the only view given this listener.
        if (v.getId() == R.id.btn_back) {
            dismiss();
        }
    }
}
