/*
 * An image view that holds a balloon drawable, gets its size as relative-layout params and carries
 * a vertical translate animation sized from a containing layout. setAnimation must run after that
 * layout has been measured, because getWidth and getHeight return zero before that, and
 * getTranslateAnimation returns null until setAnimation has run.
 */
package com.mirelio.application.bookplayer.last.page;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

public class Balloon extends AppCompatImageView{

    private Context context;
    private TranslateAnimation translateAnimation;

    public Balloon(Context context) {
        super(context);
        this.context = context;
    }

    public void setImage(int drawable){
        setImageDrawable(ContextCompat.getDrawable(context, drawable));
    }

    public void setParams(int widht, int height){
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(widht, height);
        setLayoutParams(layoutParams);
    }

    public void setAnimation(RelativeLayout layout, double xRelative) {
        // Start and end X are equal, so the balloon only rises, from one layout height below its
        // place to one height above. For example, with width 1000 and xRelative 2, X stays at 500.
        translateAnimation = new TranslateAnimation(layout.getWidth() / (float) xRelative, layout.getWidth() / (float) xRelative, layout.getHeight(), -layout.getHeight());
        translateAnimation.setDuration(2000);
        translateAnimation.setFillAfter(true);
    }

    public TranslateAnimation getTranslateAnimation(){
        return translateAnimation;
    }
}
