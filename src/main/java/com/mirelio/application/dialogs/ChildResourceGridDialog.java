/*
 * Shows a full-screen, non-cancelable four-column grid backed by an adapter the caller supplies,
 * with a title chosen by where it was opened from. The adapter and source come in through the
 * two-argument constructor, and onCreate dismisses the dialog if the adapter is absent. While
 * resumed it listens on the event bus and closes when a ChildProfileEditedEvent arrives or the
 * back button is tapped. Appboy in-app messages are registered for the same span.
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
import com.mirelio.application.events.ChildProfileEditedEvent;
import com.mirelio.application.events.EventBus;
import com.mirelio.application.utils.LayoutUtils;
import com.squareup.otto.Subscribe;

public class ChildResourceGridDialog extends DialogFragment implements View.OnClickListener {

    public static final String TAG = "ChildResourceGridDialog";

    /**
     * Values for from. Only avatar and background set a title here; the others keep the layout's
     * own text.
     */
    public static final int FROM_AVATAR = 0;
    public static final int FROM_BACKGROUND = 1;
    public static final int FROM_MEDAL = 2;
    public static final int FROM_BOOK = 3;

    private RecyclerView mainRecycler;
    private TextView titleView;
    private ImageView backButton;
    private ImageView imageIcon;
    private ViewFlipper mainFlipper;

    private EventBus mBus;

    private ChildResourceAdapter childResourceAdapter;
    private GridLayoutManager layoutManager;

    private int from = 0;

    public ChildResourceGridDialog(){
    }

    /**
     * The adapter and source live only in fields, not in the arguments bundle, so they are lost if
     * the system recreates the fragment.
     */
    public ChildResourceGridDialog(ChildResourceAdapter adapter, int from){
        this.childResourceAdapter = adapter;
        this.from = from;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBus = EventBus.getInstance();

        // Four columns; initView sets the orientation to vertical.
        layoutManager = new GridLayoutManager(getActivity(), 4);

        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_NoTitleBar_Fullscreen);
        setCancelable(false);
        // Recreated by the system: the adapter is not kept, so there is nothing to show
        if (childResourceAdapter == null) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.child_resource_grid, container);

        mainRecycler = (RecyclerView) view.findViewById(R.id.child_resource_recycler);
        titleView = (TextView) view.findViewById(R.id.child_resource_title);
        backButton = (ImageView) view.findViewById(R.id.btn_back);
        imageIcon = (ImageView) view.findViewById(R.id.child_resource_icon);
        mainFlipper = (ViewFlipper) view.findViewById(R.id.child_resource_flipper);

        initView();
        updateRecycler();

        return view;
    }

    void initView(){
        titleView.setTypeface(LayoutUtils.getCookiesNewTypeface(getActivity()));
        backButton.setOnClickListener(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mainRecycler.setLayoutManager(layoutManager);

        // Medal and book fall through this switch without a case, leaving the title unchanged.
        switch (from){
            case FROM_AVATAR:
                titleView.setText(getString(R.string.childprofile_edit_avatar_title));
                break;
            case FROM_BACKGROUND:
                titleView.setText(getString(R.string.childprofile_edit_background_title));
                break;
        }

        imageIcon.setVisibility(View.GONE);
    }

    private void updateRecycler(){
        mainRecycler.setAdapter(childResourceAdapter);
        // Moves the flipper to its next child once the adapter is attached.
        mainFlipper.showNext();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Closes the Appboy session each time the dialog stops.
        Appboy.getInstance(getActivity()).closeSession(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Bus subscription and in-app message registration last only from onResume to onPause, so
        // onProfileEdited fires only while the dialog is in front.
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
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn_back:
                dismiss();
                break;
        }
    }

    @Subscribe
    public void onProfileEdited(ChildProfileEditedEvent event){
        dismiss();
    }
}
