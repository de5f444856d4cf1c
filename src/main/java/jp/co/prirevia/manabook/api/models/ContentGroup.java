/*
 * Models a group of content read from JSON. Absent properties fall back to the field defaults.
 * Notably, a group counts as private and paid unless the JSON says otherwise.
 */
package jp.co.prirevia.manabook.api.models;

import android.support.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Locale;

/**
 * Model for a group of content.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ContentGroup extends ManabookModel {

    @JsonProperty(value = "name", required = true)
    private String mName = "No Name";

    @JsonProperty("description")
    private String mDescription = "";

    /**
     * Defaults to the device's language at construction and is stored as a bare language code.
     */
    @JsonProperty("locale")
    private String mLocale = Locale.getDefault().getLanguage();

    /**
     * Defaults to true, so a group whose JSON omits "private" is treated as private.
     */
    @JsonProperty("private")
    private boolean mPrivate = true;

    /**
     * Defaults to true, so a missing "requires_payment" property means payment is required.
     */
    @JsonProperty("requires_payment")
    private boolean mRequiresPayment = true;

    @JsonProperty("content_count")
    private int mContentCount = 0;

    @NonNull
    public String getName() {
        return mName;
    }

    @NonNull
    public String getDescription() {
        return mDescription;
    }

    @NonNull
    public Locale getLocale() {
        // Builds a new Locale from the stored language code on each call.
        return new Locale(mLocale);
    }

    @NonNull
    public String getLanguage() {
        return mLocale;
    }

    public boolean isPrivate() {
        return mPrivate;
    }

    public boolean requiresPayment() {
        return mRequiresPayment;
    }

    public int getContentCount() {
        return mContentCount;
    }
}
