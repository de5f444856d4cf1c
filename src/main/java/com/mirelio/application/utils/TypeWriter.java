package com.mirelio.application.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that types its text one character at a time. Styled text keeps its spans.
 */
public class TypeWriter extends TextView {

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private CharSequence mText = "";
    private int mIndex;
    private long mCharacterDelay;

    private final Runnable mCharacterAdder = new Runnable() {
        @Override
        public void run() {
            setText(mText.subSequence(0, mIndex++));
            if (mIndex <= mText.length()) {
                mHandler.postDelayed(mCharacterAdder, mCharacterDelay);
            }
        }
    };

    public TypeWriter(Context context) {
        super(context);
    }

    public TypeWriter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TypeWriter(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Starts typing the text from its first character, replacing what was shown.
     */
    public void animateText(CharSequence text) {
        mText = text != null ? text : "";
        mIndex = 0;
        setText("");
        mHandler.removeCallbacks(mCharacterAdder);
        mHandler.postDelayed(mCharacterAdder, mCharacterDelay);
    }

    /**
     * The pause between two characters, in milliseconds.
     */
    public void setCharacterDelay(long millis) {
        mCharacterDelay = millis;
    }

    @Override
    protected void onDetachedFromWindow() {
        mHandler.removeCallbacks(mCharacterAdder);
        super.onDetachedFromWindow();
    }
}
