package com.mirelio.application.bookshelf;

import android.content.Context;
import android.graphics.Bitmap;

import com.mirelio.application.utils.BitmapUtilities;
import com.squareup.picasso.Transformation;

public class RoundedTransformation implements Transformation {
    private final int radius;
    private Context context;

    public RoundedTransformation(final int radius, Context context) {
        this.radius = radius;
        this.context = context;
    }

    @Override public Bitmap transform(final Bitmap source) {
        Bitmap rounded = BitmapUtilities.getRoundedCornerBitmapNoBorders(source,radius, context);
        source.recycle();
        return rounded;
    }

    @Override public String key() {
        return "rounded";
    }
}
