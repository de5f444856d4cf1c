/*
 * Shows a given books adapter full-screen as a four-column grid under a title and category icon,
 * with a back button as the only way out because the dialog cannot be cancelled. The adapter,
 * title and icon come only through the three-argument constructor and are applied in onCreateView,
 * which first finds the views and then wires them.
 */
package com.mirelio.application.bookshelf;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.mirelio.application.R;
import com.mirelio.application.utils.LayoutUtils;

public class ExtendedBookListDialogFragment extends DialogFragment implements View.OnClickListener {
    private ImageView backButton;
    private BookshelfBooksListAdapter adapter;
    private ImageView categoryIcon;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private TextView titleTextView;
    private String title;
    private View rootView;
    private ViewFlipper viewFlipper;
    private Drawable icon;

    /**
     * Empty constructor that the system uses when it recreates the fragment; such an instance has
     * no adapter and closes itself in onCreate.
     */
    public ExtendedBookListDialogFragment(){

    }

    public ExtendedBookListDialogFragment(BookshelfBooksListAdapter adapter, String title, Drawable icon) {
        this.adapter = adapter;
        this.title = title;
        this.icon = icon;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No frame and a full-screen theme without a title bar make the dialog cover the screen;
        // back presses and outside taps do not close it.
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_NoTitleBar_Fullscreen);
        setCancelable(false);
        if (adapter == null) {
            // rebuilt by the system (rotation, restored process) without the list, which a Bundle cannot hold
            dismiss();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.child_resource_grid, container, false);
        initViews();
        configViews();
        return rootView;
    }

    private void initViews()
    {
        backButton = (ImageView) rootView.findViewById(R.id.btn_back);
        categoryIcon = (ImageView) rootView.findViewById(R.id.child_resource_icon);
        progressBar = (ProgressBar) rootView.findViewById(R.id.child_resource_progress);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.child_resource_recycler);
        titleTextView = (TextView) rootView.findViewById(R.id.child_resource_title);
        viewFlipper = (ViewFlipper) rootView.findViewById(R.id.child_resource_flipper);
    }

    private void configViews() {
        backButton.setOnClickListener(this);
        categoryIcon.setImageDrawable(icon);
        // The span of 2 given here is replaced by 4 on the next line, so the grid has four
        // columns.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 2);
        gridLayoutManager.setSpanCount(4);
        gridLayoutManager.setOrientation(GridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(gridLayoutManager);
        //set adapter
        recyclerView.setAdapter(adapter);
        titleTextView.setTypeface(LayoutUtils.getCookiesNewTypeface(getContext()));
        titleTextView.setText(title);

        // Shows the progress bar and then at once the grid, so the grid is what stays visible.
        viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(progressBar));
        viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(recyclerView));
    }

    @Override
    public void onClick(View v) {
        // Only the back button has this listener, and a tap on it closes the dialog.
        switch (v.getId()){
            case R.id.btn_back:
                dismiss();
                break;
        }
    }
}
