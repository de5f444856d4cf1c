/*
 * A text field whose suggestion list opens in full on focus and on click, even with nothing typed,
 * and whose Back release closes the list and keyboard and drops focus; both paths go through
 * showAllSuggestions, and findActivity supplies the activity the keyboard helper needs.
 */
package com.mirelio.application.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.AutoCompleteTextView;

/**
 * An AutoCompleteTextView that lists every suggestion as soon as it is touched, so a choice
 * can be picked without typing, and that closes the keyboard and the list with Back.
 */
public class MirelioAutocompleteTextView extends AutoCompleteTextView {

    public MirelioAutocompleteTextView(Context context) {
        super(context);
    }

    public MirelioAutocompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MirelioAutocompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean enoughToFilter() {
        // Always true, so a filter runs even for an empty field and every suggestion can show.
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (focused) {
            showAllSuggestions();
        }
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        showAllSuggestions();
        return handled;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the release is handled, and returning true consumes it so it goes no further.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (isPopupShowing()) {
                dismissDropDown();
            }
            App.hideKeyboard(findActivity(), this);
            clearFocus();
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }

    private void showAllSuggestions() {
        // Nothing to list without an adapter, and an open list is left alone rather than filtered
        // again.
        if (getAdapter() == null || getWindowVisibility() != VISIBLE || isPopupShowing()) {
            return;
        }
        performFiltering(getText(), 0);
        showDropDown();
    }

    private Activity findActivity() {
        Context context = getContext();
        // The view's context may wrap the activity, so base contexts are unwrapped until one is an
        // Activity; null if none is.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
