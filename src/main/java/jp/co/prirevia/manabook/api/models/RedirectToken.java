/*
 * Wraps one token string read from the JSON key "token"; toString returns the raw token, so string
 * concatenation yields the token text itself.
 */
package jp.co.prirevia.manabook.api.models;

import android.support.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RedirectToken extends ManabookModel {
    @JsonProperty("token")
    private String mToken;

    public void setToken(String token) {
        mToken = token;
    }

    @NonNull
    public String getToken() {
        return mToken;
    }

    @Override
    @NonNull
    public String toString() {
        return mToken;
    }
}
