/*
 * Static helpers used across the app. Cached images are loaded into ImageViews in the background.
 * Per-child voice recording files in a private app directory are named, checked and deleted. Other
 * helpers apply the stored language, map 1-based medal numbers to medal resource ids, and cover
 * device, network, date and email needs. Image loading goes through the nested BitmapWorkerTask,
 * which reads a preview or attachment stream from ManabookCache off the main thread, falls back to
 * a default cover on failure, and sets the bitmap only if the ImageView is still reachable. All
 * recording helpers build the same file-name pattern from child, book and page ids, so they must
 * stay consistent.
 */
package com.mirelio.application.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.mirelio.application.R;
import com.mirelio.application.models.ChildResource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.prirevia.manabook.api.cache.ManabookCache;
import jp.co.prirevia.manabook.api.error.ManabookNotFoundException;
import jp.co.prirevia.manabook.api.models.ManabookModel;
import jp.co.prirevia.manabook.api.models.Resource;

public class Utils {

    private static final String TAG = Utils.class.getSimpleName();

    private static final String RECORDINGS_DIRECTORY = "voiceRecordings";

    public static void setImageFromResource(Context context, ManabookCache cache, ImageView imageView, ManabookModel obj, Resource res, boolean isPreview) {
        // Each call starts a separate task; several calls for one ImageView may finish in any
        // order.
        BitmapWorkerTask task = new BitmapWorkerTask(imageView, context, cache, obj, res, isPreview);
        task.execute();
    }

    public static String getVoiceRecordingPath(Context context, String bookId, String pageId, String childId) {
        // Ids are joined without separators, e.g. child 5, book 12 and page 3 give
        // "childId_5bookId_12pageId_3"; the exist and delete helpers rebuild this exact name.
        String childBookPageId = "childId_" + childId + "bookId_" + bookId + "pageId_" + pageId;
        ContextWrapper cw = new ContextWrapper(context.getApplicationContext());
        // getDir creates the private directory when it is absent, but the returned path's file
        // itself is not created here.
        File directory = cw.getDir(RECORDINGS_DIRECTORY, Context.MODE_PRIVATE);
        File mypath = new File(directory, childBookPageId);
        return mypath.getAbsolutePath();
    }

    public static boolean existVoiceRecording(Context context, String bookId, String pageId, String childId) {
        String childBookPageId = "childId_" + childId + "bookId_" + bookId + "pageId_" + pageId;
        ContextWrapper cw = new ContextWrapper(context.getApplicationContext());
        File directory = cw.getDir(RECORDINGS_DIRECTORY, Context.MODE_PRIVATE);
        File mypath = new File(directory, childBookPageId);
        return mypath.exists();
    }

    public static boolean existVoiceRecording(Context context, String bookId, String childId) {
        // The prefix ends at "pageId_", so it matches every page recording of this child and book;
        // the "pageId_" label keeps book 2 from matching book 23.
        String childBook = "childId_" + childId + "bookId_" + bookId + "pageId_";
        ContextWrapper cw = new ContextWrapper(context.getApplicationContext());
        File directory = cw.getDir(RECORDINGS_DIRECTORY, Context.MODE_PRIVATE);
        try {
            // If listFiles returns null, the loop's exception is caught, logged, and the method
            // returns false.
            File[] files = directory.listFiles();
            for (File file : files) {
                if (file.getName().startsWith(childBook)) {
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception while existVoiceRecording", e);
        }
        return false;
    }

    public static void deleteVoiceRecording(Context context, String bookId, String pageId, String childId) {
        String childBookPageId = "childId_" + childId + "bookId_" + bookId + "pageId_" + pageId;
        ContextWrapper cw = new ContextWrapper(context.getApplicationContext());
        File directory = cw.getDir(RECORDINGS_DIRECTORY, Context.MODE_PRIVATE);
        try {
            File[] files = directory.listFiles();
            for (File file : files) {
                // An exact name match removes only that page's file; a failed delete is not
                // logged.
                if (file.getName().equals(childBookPageId)) {
                    if (file.delete()) {
                        Log.d(TAG, "deleteVoiceRecording, File Deleted: " + childBookPageId);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception while deleteVoiceRecording", e);
        }
    }

    public static void deleteVoiceRecording(Context context, String bookId, String childId) {
        String childBook = "childId_" + childId + "bookId_" + bookId + "pageId_";
        ContextWrapper cw = new ContextWrapper(context.getApplicationContext());
        File directory = cw.getDir(RECORDINGS_DIRECTORY, Context.MODE_PRIVATE);
        try {
            File[] files = directory.listFiles();
            for (File file : files) {
                // Removes every page recording of this child and book, using the same prefix rule
                // as the three-argument existVoiceRecording.
                if (file.getName().startsWith(childBook)) {
                    if (file.delete()) {
                        Log.d(TAG, "deleteVoiceRecording, File Deleted: " + childBook);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception while deleteVoiceRecording", e);
        }
    }

    public static void loadStoredLanguage(Context context) {
        String languageStored = Preferences.getLanguage(context);
        // The stored value becomes the Locale language. Setting the JVM default as well as this
        // context's resource configuration makes later formatting and resource lookups follow it.
        Locale locale = new Locale(languageStored);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    }

    @NonNull
    public static String getResNumberFromId(String id, List<ChildResource> medalls) {

        // Returns the 1-based position of the first medal whose enable id equals id; e.g. a match
        // at index 2 gives "3". With no match it returns "1", the same as a match at index 0.
        for (int i = 0; i < medalls.size(); i++) {
            if (medalls.get(i).getEnableResId().equals(id)) {
                return Integer.toString(i + 1);
            }
        }
        return Integer.toString(1);
    }

    public static String getResIdFromNumber(String num, List<ChildResource> medalls, boolean isEnable, boolean isIconic) {
        try {
            // num is 1-based, so "3" reads index 2.
            return medalls.get(Integer.parseInt(num) - 1).getEnableResId();
        } catch (NumberFormatException exception) {
            // For a non-numeric num, index 1 is used when isEnable and isIconic are equal and
            // index 0 when they differ.
            if ((isEnable && isIconic) || (!isEnable && !isIconic)) {
                return medalls.get(1).getEnableResId();
            } else {
                return medalls.get(0).getEnableResId();
            }
        } catch (ArrayIndexOutOfBoundsException exception) {
            if ((isEnable && isIconic) || (!isEnable && !isIconic)) {
                return medalls.get(1).getEnableResId();
            } else {
                return medalls.get(0).getEnableResId();
            }
        } catch (IndexOutOfBoundsException exception) {
            // Out-of-range numbers such as "0" or one past the list size take the same fallback as
            // non-numeric input.
            if ((isEnable && isIconic) || (!isEnable && !isIconic)) {
                return medalls.get(1).getEnableResId();
            } else {
                return medalls.get(0).getEnableResId();
            }
        }
    }

    public static boolean validEmail(CharSequence email) {
        // Null or empty input is rejected before the pattern is tried.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean hasInternet(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(
                        Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // A network that is still connecting also counts as available.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    public static boolean isTablet(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The isTablet resource flag alone is not enough: a device that reports any phone type is
        // treated as not a tablet.
        return context.getResources().getBoolean(R.bool.isTablet) && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;
    }

    public static String getLocale(Context context) {
        // The locale's string form is upper-cased, e.g. en_US gives "EN_US".
        return context.getResources().getConfiguration().locale.toString().toUpperCase();
    }

    public static float getScreenDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static Date getOneWeekDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // Adding to DAY_OF_MONTH rolls into the next month or year when needed.
        calendar.add(Calendar.DAY_OF_MONTH, 7);
        return calendar.getTime();
    }

    public static void sendEmail(Activity activity, String emailAddress) {
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

        // This MIME type steers the chooser toward email apps.
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{emailAddress});
        emailIntent.putExtra(
                android.content.Intent.EXTRA_SUBJECT,
                activity.getString(
                        R.string.accounttroubleshooting_other_email_subject));
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, activity.getString(
                R.string.accounttroubleshooting_other_email_messagebody));
        try {
            activity.startActivity(
                    Intent.createChooser(emailIntent, ""));
        } catch (ActivityNotFoundException e) {
            // When no activity can handle the chooser intent, an error dialog is shown instead.
            App
                    .showFormErrorDialog(R.string.error_tryagain, activity);
        }
    }

    public static void changeImageButtonBackgroundDrawable(ImageButton imageButton,
                                                           Context context, int resDrawable) {
        ViewCompat.setBackground(imageButton, ContextCompat.getDrawable(context, resDrawable));
    }

    /**
     * doInBackground runs on a worker thread; onPostExecute runs on the main thread with its
     * result.
     */
    static class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {
        private static final String TAG = "Utils$BitmapWorkerTask";
        /**
         * Held weakly so a view that is discarded before loading ends can be collected;
         * onPostExecute then skips it.
         */
        private final WeakReference<ImageView> imageViewReference;
        private Context context;
        private ManabookCache mCache;
        private ManabookModel obj;
        private Resource res;
        private boolean isPreview;

        public BitmapWorkerTask(ImageView imageView, Context context, ManabookCache cache, ManabookModel obj, Resource res, boolean isPreview) {
            imageViewReference = new WeakReference<>(imageView);
            this.context = context;
            this.obj = obj;
            this.res = res;
            mCache = cache;
            this.isPreview = isPreview;
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            InputStream attachmentStream = null;
            try {
                // isPreview selects the cache's preview stream instead of the full attachment for
                // the same model and resource.
                if (isPreview) {
                    attachmentStream = mCache.getPreview(obj, res);
                } else {
                    attachmentStream = mCache.getAttachment(obj, res);
                }
                return BitmapUtilities.loadStreamBitmap(context, attachmentStream, 0, 0, 0);
            } catch (IOException e) {
                Log.e(TAG, "Failed to load resource image ");
            } catch (ManabookNotFoundException e) {
                Log.w(TAG, "Resource not found ");
            } finally {
                // finally runs after the return value is computed, so the stream is closed on
                // success, on the caught exceptions, and before the fallback decode.
                if (attachmentStream != null) {
                    try {
                        attachmentStream.close();
                    } catch (IOException e) {
                        Log.e(TAG, "IOException while doInBackground", e);
                    }
                }
            }
            // Loading failed: fall back to the default cover
            return BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.default_cover);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // decodeResource may yield null; the view is then left unchanged.
            if (bitmap != null) {
                ImageView imageView = imageViewReference.get();
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }
}
