package com.mirelio.application.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import com.gallalio.wheelview.WheelView;
import com.mirelio.application.R;

/**
 * Screen-relative sizing: sizes are given as a share (percent) of the screen, margins in dp.
 */
public class LayoutUtils {

    private static final String TAG = LayoutUtils.class.getSimpleName();

    private static final String COOKIES_NEW_FONT = "fonts/CookiesNew.ttf";

    // Side of the avatar wheel, as a percent of the screen's shorter side
    private static final int WHEEL_SCREEN_PERCENT = 40;

    // Text used to measure the average width of a subtitle character
    private static final String CHARACTER_SAMPLE = "abcdefghijklmnopqrstuvwxyz ";

    private static Typeface sCookiesNew;

    private LayoutUtils() {}

    public static synchronized Typeface getCookiesNewTypeface(Context context) {
        if (sCookiesNew == null) {
            try {
                sCookiesNew = Typeface.createFromAsset(context.getApplicationContext().getAssets(), COOKIES_NEW_FONT);
            } catch (RuntimeException e) {
                Log.e(TAG, "Font asset " + COOKIES_NEW_FONT + " could not be loaded", e);
                return Typeface.DEFAULT;
            }
        }
        return sCookiesNew;
    }

    public static Display getScreenDisplay(Activity activity) {
        return activity.getWindowManager().getDefaultDisplay();
    }

    public static int getScreenWidth(Context context) {
        return getScreenSize(context).x;
    }

    public static int getScreenHeight(Context context) {
        return getScreenSize(context).y;
    }

    public static int getWidth(Activity activity) {
        Point size = new Point();
        getScreenDisplay(activity).getSize(size);
        return size.x;
    }

    /**
     * Sets the width and height of a view to a percent of the screen. A negative value is a
     * LayoutParams constant (MATCH_PARENT, WRAP_CONTENT) and is kept as given.
     */
    public static void resizeView(View view, Display display, Point size, int widthPercent, int heightPercent) {
        if (view == null) {
            return;
        }
        display.getSize(size);
        ViewGroup.LayoutParams params = getLayoutParams(view);
        params.width = share(size.x, widthPercent);
        params.height = share(size.y, heightPercent);
        view.setLayoutParams(params);
    }

    public static void resizeViews(View[] views, Display display, Point size, int widthPercent, int heightPercent) {
        for (View view : views) {
            resizeView(view, display, size, widthPercent, heightPercent);
        }
    }

    public static void resizeViewHeight(View view, Display display, Point size, int heightPercent) {
        if (view == null) {
            return;
        }
        display.getSize(size);
        ViewGroup.LayoutParams params = getLayoutParams(view);
        params.height = share(size.y, heightPercent);
        view.setLayoutParams(params);
    }

    /**
     * Sets the margins of a view, in dp. Negative margins pull the neighbours closer.
     */
    public static void setViewMargins(View view, int left, int top, int right, int bottom) {
        if (view == null) {
            return;
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (!(params instanceof ViewGroup.MarginLayoutParams)) {
            Log.w(TAG, "setViewMargins: the parent of " + view + " does not support margins");
            return;
        }
        Context context = view.getContext();
        ((ViewGroup.MarginLayoutParams) params).setMargins(dpToPx(context, left), dpToPx(context, top),
                dpToPx(context, right), dpToPx(context, bottom));
        view.setLayoutParams(params);
    }

    public static void setViewsMargins(View[] views, int left, int top, int right, int bottom) {
        for (View view : views) {
            setViewMargins(view, left, top, right, bottom);
        }
    }

    /**
     * Lets a button that was sized as a share of the screen keep that size: the default
     * minimum size and padding of a Button would otherwise grow it or clip its text.
     */
    public static void adjustButtonToParent(Activity activity, Button button) {
        if (button == null) {
            return;
        }
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(0, 0, 0, 0);
        button.setIncludeFontPadding(false);
        button.setGravity(Gravity.CENTER);
    }

    /**
     * Makes the avatar wheel a square whose side is a share of the screen's shorter side.
     */
    public static void setWheelForScreen(Activity activity, WheelView wheelView) {
        if (wheelView == null) {
            return;
        }
        Point size = new Point();
        getScreenDisplay(activity).getSize(size);
        int side = share(Math.min(size.x, size.y), WHEEL_SCREEN_PERCENT);
        ViewGroup.LayoutParams params = getLayoutParams(wheelView);
        params.width = side;
        params.height = side;
        wheelView.setLayoutParams(params);
    }

    /**
     * How many subtitle characters fit on one karaoke line across the screen.
     */
    public static int getScreenMaxCharacters(Context context) {
        TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        paint.setTypeface(getCookiesNewTypeface(context));
        paint.setTextSize(context.getResources().getDimension(R.dimen.karaoke_subtitle_text_size));
        float characterWidth = paint.measureText(CHARACTER_SAMPLE) / CHARACTER_SAMPLE.length();
        if (characterWidth <= 0) {
            return Integer.MAX_VALUE;
        }
        return Math.max(1, (int) (getScreenWidth(context) / characterWidth));
    }

    private static Point getScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        windowManager.getDefaultDisplay().getSize(size);
        return size;
    }

    private static ViewGroup.LayoutParams getLayoutParams(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return params;
    }

    private static int share(int total, int percent) {
        if (percent < 0) {
            return percent;
        }
        return total * percent / 100;
    }

    private static int dpToPx(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }
}
