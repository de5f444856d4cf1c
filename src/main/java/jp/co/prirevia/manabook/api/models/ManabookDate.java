package jp.co.prirevia.manabook.api.models;

import android.support.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.databind.util.StdDateFormat;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A date sent to the server, written as ISO-8601 in UTC (e.g. 2017-05-01T10:00:00.000Z).
 * Retrofit writes @Query and @Field values with toString().
 */
public final class ManabookDate {

    private static final String ISO_8601_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    private final long mTime;

    public ManabookDate(@NonNull Date date) {
        if (date == null) {
            throw new NullPointerException("Missing date");
        }
        mTime = date.getTime();
    }

    public ManabookDate(long time) {
        mTime = time;
    }

    @JsonCreator
    public static ManabookDate fromString(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        try {
            return new ManabookDate(new StdDateFormat().parse(value.trim()));
        } catch (ParseException e) {
            throw new IllegalArgumentException("Invalid date " + value, e);
        }
    }

    @JsonCreator
    public static ManabookDate fromTime(long time) {
        return new ManabookDate(time);
    }

    @NonNull
    public Date getDate() {
        return new Date(mTime);
    }

    public long getTime() {
        return mTime;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ManabookDate && ((ManabookDate) o).mTime == mTime;
    }

    @Override
    public int hashCode() {
        return (int) (mTime ^ (mTime >>> 32));
    }

    @JsonValue
    @Override
    @NonNull
    public String toString() {
        DateFormat format = new SimpleDateFormat(ISO_8601_PATTERN, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(mTime));
    }
}
