/*
 * TextView variant whose only change is drawing: each draw call runs the full TextView draw five
 * times onto the same canvas.
 */
package com.mirelio.application.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

public class MirelioTextView extends TextView {
    public MirelioTextView(Context context) {
        super(context);
    }

    public MirelioTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MirelioTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MirelioTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void draw(Canvas canvas) {
        // The five passes paint identical content over each other, so partly transparent pixels,
        // such as anti-aliased glyph edges, grow more opaque with each pass.
        for (int i = 0; i < 5; i++) {
            super.draw(canvas);
        }
    }
}
