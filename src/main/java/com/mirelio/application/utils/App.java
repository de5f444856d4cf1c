/*
 * Keeps the running instance in a static field for App.get() and does the start-up set-up: stored
 * language, Foreground and, when configured, Flurry. App-wide dialogs need an activity:
 * resolveActivity looks for one behind the given context and falls back to a weak reference to the
 * activity last passed to setCurrentActivity. The single loading dialog lives in mLoadingDialog,
 * which is read and changed only in runnables sent through runOnMainThread.
 */
package com.mirelio.application.utils;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.mirelio.application.BuildConfig;
import com.mirelio.application.R;
import com.mirelio.application.dialogs.SubscribeDialog;

import java.lang.ref.WeakReference;

/**
 * The Application: app-wide dialogs and helpers, and the set-up done once at start.
 */
public class App extends Application {

    private static final String TAG = App.class.getSimpleName();

    /**
     * Null until onCreate runs; showFormErrorDialog checks for that.
     */
    private static App sInstance;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private Dialog mLoadingDialog;

    /**
     * Weak, so a destroyed activity can still be garbage collected; get() can then return null.
     */
    private WeakReference<Activity> mCurrentActivity;

    public static App get() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;

        Utils.loadStoredLanguage(this);
        Foreground.init(this);
        initFlurry();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A configuration change resets the locale of the application resources
        Utils.loadStoredLanguage(this);
    }

    private void initFlurry() {
        // Flurry starts only when the build flag is set and the key resource is not empty; a
        // missing key is logged, and nothing is thrown.
        if (!BuildConfig.FLURRY_EVENT) {
            return;
        }
        String apiKey = getString(R.string.flurry_api_key);
        if (TextUtils.isEmpty(apiKey)) {
            Log.w(TAG, "No Flurry API key configured, Flurry events are not sent");
            return;
        }
        // Flurry logging is turned on only in debug builds.
        new FlurryAgent.Builder()
                .withLogEnabled(BuildConfig.DEBUG)
                .build(this, apiKey);
    }

    /**
     * Remembers the activity in front, the host of the app-wide dialogs when a caller has
     * no activity at hand.
     */
    public void setCurrentActivity(Activity activity) {
        mCurrentActivity = new WeakReference<>(activity);
    }

    /**
     * Shows the app-wide modal loading dialog on the given activity. Only one is shown at a time.
     */
    public void showLoadingDialog(Context context) {
        // The activity is resolved on the calling thread, before the dialog work moves to the main
        // thread.
        final Activity activity = resolveActivity(context);
        if (activity == null || activity.isFinishing()) {
            Log.w(TAG, "showLoadingDialog: no activity to show the loading dialog on");
            return;
        }
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The same activity already showing the dialog keeps it. If another activity owns
                // it, that one is dismissed and a new dialog is built for this activity.
                if (mLoadingDialog != null && mLoadingDialog.isShowing()
                        && mLoadingDialog.getOwnerActivity() == activity) {
                    return;
                }
                dismissLoadingDialogNow();

                Dialog dialog = new Dialog(activity);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // The dialog holds only a ProgressBar, and its transparent window background
                // leaves just the spinner visible.
                dialog.setContentView(new ProgressBar(activity));
                if (dialog.getWindow() != null) {
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
                // Records the owner so the check at the top of this runnable can tell whose dialog
                // is showing.
                dialog.setOwnerActivity(activity);
                // Back still closes it, in case the awaited answer never comes
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                mLoadingDialog = dialog;
            }
        });
    }

    /**
     * Dismisses the loading dialog, if any is showing.
     */
    public void dismissLoadingDialog() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                dismissLoadingDialogNow();
            }
        });
    }

    private void dismissLoadingDialogNow() {
        // The field is cleared before dismissing, so no dialog stays referenced even if dismiss
        // throws.
        Dialog dialog = mLoadingDialog;
        mLoadingDialog = null;
        if (dialog == null || !dialog.isShowing()) {
            return;
        }
        try {
            dialog.dismiss();
        } catch (IllegalArgumentException e) {
            // The window of its activity is already gone
            Log.w(TAG, "dismissLoadingDialog: dialog no longer attached", e);
        }
    }

    /**
     * Shows an error alert with the given message for a form that could not be sent.
     */
    public static void showFormErrorDialog(int messageResId, Context context) {
        // If no activity can be found, or it is finishing, the message falls back to a Toast on
        // the application context. If both the given context and sInstance are null, nothing is
        // shown.
        Activity activity = sInstance != null ? sInstance.resolveActivity(context) : null;
        if (activity == null || activity.isFinishing()) {
            Context toastContext = context != null ? context : sInstance;
            if (toastContext != null) {
                Toast.makeText(toastContext.getApplicationContext(), messageResId, Toast.LENGTH_LONG).show();
            }
            return;
        }
        new AlertDialog.Builder(activity, R.style.MyDialogTheme)
                .setTitle(R.string.error_title)
                .setMessage(messageResId)
                .setPositiveButton(R.string.alert_option_ok, null)
                .show();
    }

    /**
     * Makes every view under root, except text fields, hide the soft keyboard when touched.
     */
    public static void setCloseKeyboardOnOutsideTouch(final Activity activity, View root) {
        if (root == null) {
            return;
        }
        // Text fields get no listener, so touching one does not close the keyboard. The listener
        // returns false, so the touched view still handles the touch normally.
        if (!(root instanceof EditText)) {
            root.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideKeyboard(activity, v);
                    return false;
                }
            });
        }
        // Walks only the children present at call time; views added afterwards get no listener.
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                setCloseKeyboardOnOutsideTouch(activity, group.getChildAt(i));
            }
        }
    }

    public static void hideKeyboard(Activity activity, View view) {
        if (activity == null) {
            return;
        }
        // With no view given, the focused view's window is used; if neither exists, nothing
        // happens.
        View target = view != null ? view : activity.getCurrentFocus();
        if (target == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(target.getWindowToken(), 0);
        }
    }

    /**
     * Shows the subscription dialog, unless it is already showing. From the settings it can be
     * closed; otherwise it is the pay-wall.
     */
    public static void showSubscribeDialog(FragmentActivity activity, boolean fromSettings) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        FragmentManager fm = activity.getSupportFragmentManager();
        // The tag lookup keeps a second copy from being added while one is in the fragment
        // manager.
        if (fm.findFragmentByTag(SubscribeDialog.TAG) != null) {
            return;
        }
        new SubscribeDialog(fromSettings).show(fm, SubscribeDialog.TAG);
    }

    /**
     * Follows the ContextWrapper chain until it reaches an Activity. It stops when the base is the
     * same object or the context is not a wrapper. For example, the Application is a wrapper whose
     * base is not, so it falls through to the last activity set.
     */
    private Activity resolveActivity(Context context) {
        Context current = context;
        while (current instanceof ContextWrapper) {
            if (current instanceof Activity) {
                return (Activity) current;
            }
            Context base = ((ContextWrapper) current).getBaseContext();
            if (base == current) {
                break;
            }
            current = base;
        }
        return mCurrentActivity != null ? mCurrentActivity.get() : null;
    }

    /**
     * Runs at once on the main thread; from any other thread it is posted and runs later.
     */
    private void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mMainHandler.post(runnable);
        }
    }
}
