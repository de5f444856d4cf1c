/*
 * Wraps a paged JSON list response: the items of type T, a count, and a pagination map from which
 * getNumPages reads "num_pages", returning 1 when that entry is absent.
 */
package jp.co.prirevia.manabook.api.models;

import android.support.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ListResponse<T> {

    @JsonProperty("count")
    private int count;

    @JsonProperty("pagination")
    private Map<String, Integer> pagination = new HashMap<>();

    @JsonProperty("response")
    private List<T> response;


    @NonNull
    public List<T> getObject() {
        return response;
    }

    public int getCount() {
        return count;
    }

    public int getNumPages() {
        Integer numPages = pagination.get("num_pages");
        // without pagination the response holds the whole list
        return numPages == null ? 1 : numPages;
    }
}
