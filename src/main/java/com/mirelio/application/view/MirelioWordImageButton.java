package com.mirelio.application.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * An image button that writes its content description over its image, so that a button whose art
 * is a plain placeholder shape still says what it does. It is at least as large as its word.
 */
public class MirelioWordImageButton extends AppCompatImageButton {

    private static final float WORD_SIZE_SP = 14;

    private final Paint mWordPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mWordSize;

    public MirelioWordImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mWordSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, WORD_SIZE_SP,
                getResources().getDisplayMetrics());
        mWordPaint.setColor(Color.WHITE);
        mWordPaint.setTextAlign(Paint.Align.CENTER);
        mWordPaint.setFakeBoldText(true);
        // A dark outline keeps the white word readable on a light shape too
        mWordPaint.setShadowLayer(mWordSize / 4, 0, 0, Color.BLACK);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (getContentDescription() == null) {
            return;
        }
        mWordPaint.setTextSize(mWordSize);
        // Word width plus one word size of margin, half on each side. At 28 px and a 100 px word:
        // 128 px plus padding.
        int width = (int) Math.ceil(mWordPaint.measureText(getContentDescription().toString()) + mWordSize)
                + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(mWordPaint.descent() - mWordPaint.ascent() + mWordSize)
                + getPaddingTop() + getPaddingBottom();
        // Never smaller than the image needs, and within what the spec allows.
        setMeasuredDimension(Math.max(getMeasuredWidth(), resolveSize(width, widthMeasureSpec)),
                Math.max(getMeasuredHeight(), resolveSize(height, heightMeasureSpec)));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getContentDescription() == null) {
            return;
        }
        String word = getContentDescription().toString();
        // Shrink the word to fit a button that was given a fixed size
        mWordPaint.setTextSize(mWordSize);
        // Keeps half a word size of margin. Width 80, margin 14, word 100 px: the word is scaled
        // to 0.66.
        float fit = (getWidth() - mWordSize / 2) / mWordPaint.measureText(word);
        if (fit < 1) {
            mWordPaint.setTextSize(mWordSize * fit);
        }
        // ascent is negative; this centres the glyphs between ascent and descent.
        float baseline = (getHeight() - mWordPaint.ascent() - mWordPaint.descent()) / 2;
        canvas.drawText(word, getWidth() / 2f, baseline, mWordPaint);
    }
}
