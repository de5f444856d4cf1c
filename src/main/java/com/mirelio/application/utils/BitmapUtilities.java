/*
 * Turns image data into bitmaps and draws display effects on copies of them. getBitmapFromResource
 * picks a model's image resource and looks it up in a process-wide LRU memory cache keyed by model
 * type, model id, resource id and checksum. On a miss it reads the bytes from the given
 * ManabookCache, trying a Book's preview before its full attachment, and decodes them subsampled
 * to the screen size. With no resource, no cached data or no decodable image it returns the
 * bundled default cover, which is not memory-cached. The rounding, darkening and done-marking
 * methods each draw into a new bitmap and leave their input as it was.
 */
package com.mirelio.application.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.LruCache;
import android.util.TypedValue;
import android.widget.ImageView;

import com.mirelio.application.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import jp.co.prirevia.manabook.api.cache.ManabookCache;
import jp.co.prirevia.manabook.api.error.ManabookException;
import jp.co.prirevia.manabook.api.models.Book;
import jp.co.prirevia.manabook.api.models.ManabookModel;
import jp.co.prirevia.manabook.api.models.Question;
import jp.co.prirevia.manabook.api.models.Resource;

/**
 * Decoding of cached cover and question images, and the effects drawn over them.
 */
public class BitmapUtilities {

    private static final String TAG = BitmapUtilities.class.getSimpleName();

    // Decoded cover and question images, keyed by model, resource and checksum
    private static final LruCache<String, Bitmap> sMemoryCache =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
                // Sizes entries in kilobytes to match the capacity, which is one eighth of the
                // VM's maximum heap in KB; e.g. a 256 MB heap gives 32768 KB, a 1024x768 ARGB_8888
                // bitmap counts 3072 KB, so ten such images fit before the least recently used one
                // is evicted.
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getByteCount() / 1024;
                }
            };

    private BitmapUtilities() {}

    /**
     * Decodes an image stream. With a requested width and height the image is scaled to exactly
     * that size; with 0 it keeps its own size.
     *
     * @param sampleSize the decoding subsample; 0 computes it from the requested size
     */
    public static Bitmap loadStreamBitmap(Context context, InputStream stream, int reqWidth, int reqHeight,
                                          int sampleSize) throws IOException {
        // A null stream is reported as an IOException, like a failed decode, so callers handle
        // both in one catch.
        if (stream == null) {
            throw new IOException("No image stream");
        }
        // With sampleSize 0 and a requested size, subsampling keeps the decoded image at least as
        // large as the request in both sides when the source is, so the scaling below mostly
        // shrinks; an explicit sampleSize may leave it smaller, and it is then enlarged.
        Bitmap bitmap = decodeBytes(readFully(stream), reqWidth, reqHeight, sampleSize);
        // BitmapFactory returns null for data it cannot decode.
        if (bitmap == null) {
            throw new IOException("The image stream could not be decoded");
        }
        // Scaling ignores the aspect ratio: a 400x300 image requested at 200x200 gets sample size
        // 1, decodes at 400x300 and is then distorted to 200x200.
        if (reqWidth > 0 && reqHeight > 0
                && (bitmap.getWidth() != reqWidth || bitmap.getHeight() != reqHeight)) {
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, reqWidth, reqHeight, true);
            // createScaledBitmap can hand back the same object, and recycling it then would
            // destroy the returned bitmap.
            if (scaled != bitmap) {
                bitmap.recycle();
            }
            return scaled;
        }
        return bitmap;
    }

    /**
     * The cached image of a model: the cover of a Book (its preview, else the full image) or the
     * illustration of a Question. Falls back to the default cover when it is not in the cache.
     */
    public static Bitmap getBitmapFromResource(ManabookModel model, ManabookCache cache, Context context) {
        // Only a Book cover other than Resource.NULL, or a Question that has an image, yields a
        // resource; any other model, null included, gets the default cover.
        Resource resource = getImageResource(model);
        if (resource == null) {
            return getDefaultCover(context);
        }

        // The checksum in the key makes a changed image under the same resource id a new entry, so
        // an older decode is not returned for it.
        String key = model.getTypeName() + "-" + model.getId() + "-" + resource.getId() + "-" + resource.getChecksum();
        Bitmap cached = sMemoryCache.get(key);
        if (cached != null) {
            return cached;
        }

        // Decoding targets the screen size, so an image is subsampled only when it is at least
        // twice the screen in both dimensions.
        Point screen = getScreenSize(context);
        Bitmap bitmap = null;
        // A preview miss or failure, logged by decodeCached, falls through to the full attachment,
        // which is the only source tried for a Question.
        if (model instanceof Book) {
            bitmap = decodeCached(cache, model, resource, true, screen);
        }
        if (bitmap == null) {
            bitmap = decodeCached(cache, model, resource, false, screen);
        }
        // The default cover is decoded on every call and not stored under the key, so a later call
        // looks in the cache again.
        if (bitmap == null) {
            return getDefaultCover(context);
        }
        sMemoryCache.put(key, bitmap);
        return bitmap;
    }

    /**
     * Shows the cached image of a model (see getBitmapFromResource) in an image view.
     */
    public static void setBitmapToImageViewFromResource(ImageView imageView, ManabookModel model, Context context,
                                                        ManabookCache cache) {
        imageView.setImageBitmap(getBitmapFromResource(model, cache, context));
    }

    /**
     * A copy of the bitmap with rounded corners; the radius is in dp.
     */
    public static Bitmap getRoundedCornerBitmapNoBorders(Bitmap bitmap, int radius, Context context) {
        if (bitmap == null) {
            return null;
        }
        // The source is painted through a clamped shader into a transparent ARGB_8888 bitmap of
        // the same size, so the area outside the rounded rectangle stays transparent.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        // The radius scales with display density; e.g. 8 dp at density 2.0 is 16 px.
        float radiusPx = dpToPx(context, radius);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), radiusPx, radiusPx, paint);
        return output;
    }

    /**
     * A copy of the bitmap with rounded corners and a border of the given colour; the corner
     * radius and the border width are in dp.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int borderColor, int cornerDips, int borderDips,
                                                Context context) {
        if (bitmap == null) {
            return null;
        }
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        float radiusPx = dpToPx(context, cornerDips);
        // The border is capped at half the shorter side: on a 40x100 bitmap a 30 dp border at
        // density 2 (60 px) becomes 20 px, and the insets below then leave a 20 px wide rectangle,
        // never a negative one.
        float borderPx = Math.min(dpToPx(context, borderDips),
                Math.min(bitmap.getWidth(), bitmap.getHeight()) / 2f);
        RectF bounds = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());

        Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        imagePaint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(bounds, radiusPx, radiusPx, imagePaint);

        // A zero or negative border width draws no stroke, leaving only the rounded image.
        if (borderPx > 0) {
            Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            borderPaint.setColor(borderColor);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(borderPx);
            // The stroke is centred on its path, so inset it to keep it inside the image
            RectF borderBounds = new RectF(bounds);
            borderBounds.inset(borderPx / 2f, borderPx / 2f);
            // The stroke path lies half a border inside the edge, so its radius shrinks by the
            // same amount to follow the image's outer curve; e.g. a 16 px corner with an 8 px
            // border gives a 12 px path radius, never less than 0.
            float borderRadius = Math.max(0f, radiusPx - borderPx / 2f);
            canvas.drawRoundRect(borderBounds, borderRadius, borderRadius, borderPaint);
        }
        return output;
    }

    /**
     * A darkened copy of a cover, for books that cannot be opened (disabled or downloading).
     */
    public static Bitmap setBlackTransparencyLayer(Bitmap bitmap, Context context) {
        if (bitmap == null) {
            return null;
        }
        // A mutable copy is needed because a Canvas draws only into mutable bitmaps, and it leaves
        // the source as it was, which matters because getBitmapFromResource hands out bitmaps
        // shared through the memory cache.
        Bitmap output = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(output);
        // drawColor blends the resource colour over every pixel, transparent ones included, unlike
        // the SRC_ATOP fade in setActivityBookCoverDone.
        canvas.drawColor(ContextCompat.getColor(context, R.color.cover_disabled_layer));
        return output;
    }

    /**
     * A copy of an activity's book cover marked as done: faded, with a check mark in the middle.
     */
    public static Bitmap setActivityBookCoverDone(Bitmap bitmap, Context context) {
        if (bitmap == null) {
            return null;
        }
        Bitmap output = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(output);
        int width = output.getWidth();
        int height = output.getHeight();

        Paint fadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fadePaint.setColor(ContextCompat.getColor(context, R.color.activity_done_layer));
        // SRC_ATOP tints only where the cover already has pixels, so transparent corners, e.g.
        // after rounding, stay transparent.
        fadePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        canvas.drawRect(0, 0, width, height, fadePaint);

        // The check mark lies in a centred square half the shorter side long; on 200x300 the
        // square is 100 px at (50, 100), the mark runs (65,155) to (90,180) to (135,125), and the
        // stroke is 12.5 px wide.
        float side = Math.min(width, height) / 2f;
        float left = (width - side) / 2f;
        float top = (height - side) / 2f;
        Path check = new Path();
        check.moveTo(left + side * 0.15f, top + side * 0.55f);
        check.lineTo(left + side * 0.4f, top + side * 0.8f);
        check.lineTo(left + side * 0.85f, top + side * 0.25f);

        Paint checkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        checkPaint.setColor(ContextCompat.getColor(context, R.color.activity_done_check));
        checkPaint.setStyle(Paint.Style.STROKE);
        checkPaint.setStrokeCap(Paint.Cap.ROUND);
        checkPaint.setStrokeJoin(Paint.Join.ROUND);
        checkPaint.setStrokeWidth(side / 8f);
        canvas.drawPath(check, checkPaint);
        return output;
    }

    /**
     * Sets the opacity (0-255) of the image of an ImageView with the call the platform has.
     */
    @SuppressWarnings("deprecation")
    public static void setAlphaByVersion(ImageView imageView, int alpha) {
        // setImageAlpha exists from API 16; older releases only have the deprecated
        // ImageView.setAlpha(int), hence the suppressed warning.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            imageView.setImageAlpha(alpha);
        } else {
            imageView.setAlpha(alpha);
        }
    }

    /**
     * Returns null when there is no image, and callers turn that into the default cover.
     */
    private static Resource getImageResource(ManabookModel model) {
        if (model instanceof Book) {
            Resource cover = ((Book) model).getCoverImage();
            return Resource.NULL.equals(cover) ? null : cover;
        }
        if (model instanceof Question) {
            Question question = (Question) model;
            return question.hasImage() ? question.getImage() : null;
        }
        // Only unexpected non-null model types are logged; a null model just yields no resource.
        if (model != null) {
            Log.w(TAG, "No image resource for " + model.getTypeName());
        }
        return null;
    }

    /**
     * Returns null instead of throwing on a cache miss or read error, so getBitmapFromResource can
     * try the next source; an opened stream is always closed, and a close error is only logged.
     */
    private static Bitmap decodeCached(ManabookCache cache, ManabookModel model, Resource resource, boolean preview,
                                       Point screen) {
        InputStream stream = null;
        try {
            stream = preview ? cache.getPreview(model, resource) : cache.getAttachment(model, resource);
            // Sample size 0 lets decodeBytes compute the subsample from the screen size.
            return decodeBytes(readFully(stream), screen.x, screen.y, 0);
        } catch (ManabookException | IOException e) {
            Log.w(TAG, "Image " + (preview ? "preview " : "") + "of " + model.getId() + " not in the cache");
            return null;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    Log.e(TAG, "IOException while closing an image stream", e);
                }
            }
        }
    }

    /**
     * Decodes image data, subsampled so that it is not much larger than the requested size.
     */
    private static Bitmap decodeBytes(byte[] data, int reqWidth, int reqHeight, int sampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // An explicit sampleSize wins; otherwise, with a requested size, a bounds-only pass reads
        // the dimensions without allocating pixels and the real decode uses the computed
        // subsample; with neither, the image decodes at full size.
        if (sampleSize > 0) {
            options.inSampleSize = sampleSize;
        } else if (reqWidth > 0 && reqHeight > 0) {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            options.inSampleSize = computeSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
            // Without resetting inJustDecodeBounds the second decode would also return only bounds
            // and no bitmap.
            options.inJustDecodeBounds = false;
        }
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /**
     * Largest power of two that keeps both decoded sides at or above the request: 3000x2000 for
     * 1080x720 passes at 2 (1500x1000) and fails at 4 (750 < 1080), so 2; an image already smaller
     * than the request stays at 1.
     */
    private static int computeSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int sampleSize = 1;
        while (width / (sampleSize * 2) >= reqWidth && height / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    /**
     * The whole stream is buffered because decodeBytes may read the same data twice, once for
     * bounds and once for pixels; it reads 16 KB at a time and leaves the stream open.
     */
    private static byte[] readFully(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        int read;
        while ((read = stream.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static Bitmap getDefaultCover(Context context) {
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.default_cover);
    }

    private static Point getScreenSize(Context context) {
        return new Point(LayoutUtils.getScreenWidth(context), LayoutUtils.getScreenHeight(context));
    }

    /**
     * Keeps the fractional pixel value, unlike LayoutUtils.dpToPx, which truncates to int.
     */
    private static float dpToPx(Context context, int dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
