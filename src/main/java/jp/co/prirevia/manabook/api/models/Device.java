/*
 * Describes a user's device as JSON for the API: identifier, name, locale, OS version, platform,
 * push token, push-notification flag and subscribed topics. Unknown properties are ignored on
 * read. Null fields are left out on write, so an unset string is omitted rather than sent as null
 * or as an empty string.
 */
package jp.co.prirevia.manabook.api.models;

import android.support.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * User Device
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Device extends ManabookModel {

    @JsonProperty("uuid")
    private String mUUID;

    @JsonProperty("name")
    private String mName;

    @JsonProperty("locale")
    private String mLocale;

    @JsonProperty("os_version")
    private String mVersion;

    @JsonProperty("platform")
    private String mPlatform;

    /**
     * Sent as "pn_enabled"; false unless set through deserialization.
     */
    @JsonProperty("pn_enabled")
    private boolean mSnsEnabled = false;

    /**
     * Each instance gets its own empty list, so topics are sent as an empty array when none are
     * set.
     */
    @JsonProperty("subscribed_topics")
    private List<String> mTopics = new ArrayList<>();

    /**
     * Stored under "token"; omitted from written JSON while null because of the class-level
     * NON_NULL rule.
     */
    @JsonProperty("token")
    private String mToken;

    @NonNull
    public String getUUID() {
        return mUUID;
    }

    @NonNull
    public String getName() {
        return mName;
    }

    @NonNull
    public String getPlatform() {
        return mPlatform;
    }

    @NonNull
    public String getOSVersion() {
        return mVersion;
    }

    @NonNull
    public String getToken() {
        return mToken;
    }

    public boolean snsEnabled() {
        return mSnsEnabled;
    }

    @NonNull
    public String getLocale() {
        return mLocale;
    }

    @NonNull
    public List<String> getTopics() {
        return mTopics;
    }
}
