/*
 * Stand-in for ParallaxScrollView of the nirhart ParallaxScroll library, which no Maven registry
 * serves. The app only inflates it from a layout and uses it as a ScrollView, so this is a plain
 * ScrollView without the parallax effect.
 */
package com.nirhart.parallaxscroll.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ParallaxScrollView extends ScrollView {

    public ParallaxScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
