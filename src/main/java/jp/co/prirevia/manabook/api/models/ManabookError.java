package jp.co.prirevia.manabook.api.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

/**
 * Model class with a title and a meta. Use for error handling.
 */

@JsonIgnoreProperties(ignoreUnknown = true)
public class ManabookError {

    @JsonProperty("title")
    private String mTitle;

    @JsonProperty("code")
    private String mCode;

    @JsonProperty("meta")
    private Map<String, String> mMeta = new HashMap<>();

    /**
     * Set the error code.
     * @param code String that indicates the code of the error.
     */
    public void setCode(String code) {
        // Code and title reject null with NullPointerException, unlike setMeta.
        if (code == null) {
            throw new NullPointerException();
        }
        mCode = code;
    }

    /**
     * A code for the error that occurred.
     * @return String with error code.
     */
    public String getCode() {
        return mCode;
    }

    /**
     * Set the title on the error.
     * @param title String that indicate the title for this error.
     */
    public void setTitle(String title) {
        if (title == null) {
            throw new NullPointerException();
        }
        mTitle = title;
    }

    /**
     * Title describing the error that occurred.
     * @return String with the title describing the error.
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * Set a meta data pair to hold more information about the error.
     * @param key String with the key for the meta-data value. Can be anything.
     * @param value String with the value for a certain meta-data key. Can be anything.
     */
    public void setMeta(String key, String value) {
        // A null key or value is dropped without error. getMeta then returns null both for keys
        // never sent and for pairs that were dropped here.
        if (key == null || value == null) {
            return;
        }
        mMeta.put(key, value);
    }

    /**
     * Will get a value from a meta-data key/value pair.
     * @param key String with the key for the meta-data value.
     * @return String with the value for the given key.
     */
    public String getMeta(String key) {
        return mMeta.get(key);
    }
}
