/*
 * Generic envelope that unwraps the payload found under the JSON key "response".
 */
package jp.co.prirevia.manabook.api.models;

import android.support.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Response<T> {

    @JsonProperty("response")
    private T response;

    @NonNull
    public T getObject() {
        return response;
    }

}
