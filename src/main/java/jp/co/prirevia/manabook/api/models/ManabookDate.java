package jp.co.prirevia.manabook.api.models;

import android.support.annotation.NonNull;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A date as the Manabook API takes it in a request parameter: ISO-8601 in UTC.
 */
public final class ManabookDate {

    private static final String ISO_8601_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    private final long mTime;

    public ManabookDate(@NonNull Date date) {
        mTime = date.getTime();
    }

    @Override
    @NonNull
    public String toString() {
        DateFormat format = new SimpleDateFormat(ISO_8601_PATTERN, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(mTime));
    }
}
