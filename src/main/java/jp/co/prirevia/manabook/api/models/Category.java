/*
 * Models a category read from JSON, with localized names held in a map keyed by language code.
 * Type, foreign id, ordering and parent id are plain values with setters and getters.
 */
package jp.co.prirevia.manabook.api.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Category extends ManabookModel {

    @JsonProperty("type")
    private String type = "";

    @JsonProperty("foreign_id")
    private String foreign_id = "";

    /**
     * The JSON "name" object maps language codes to display names. For example, {"en": "Animals"}
     * is read by getName(Locale.ENGLISH).
     */
    @JsonProperty("name")
    private Map<String, String> names = new HashMap<>();

    @JsonProperty("ordering")
    private int ordering = 0;

    @JsonProperty("parent_id")
    private String parent_id = "";
    
    public void setCategoryType(String type) {
        this.type = type;
    }

    public void setForeignId(String foreign_id) {
        this.foreign_id = foreign_id;
    }

    public void setOrdering(int ordering) {
        this.ordering = ordering;
    }

    public void setParentId(String parent_id) {
        this.parent_id = parent_id;
    }

     public String getCategoryType() {
        return type;
    }

    public String getForeignId() {
        return foreign_id;
    }

    public int getOrdering() {
        return ordering;
    }

    public String getParentId() {
        return parent_id;
    }

    public void setName(Locale locale, String name) {
        // Keyed by language only, so Locale.US and Locale.UK share one entry and the later put
        // replaces the earlier.
        names.put(locale.getLanguage(), name);
    }

    public String getName(Locale locale) {
        // Returns null when no name exists for that language, as HashMap.get does.
        return names.get(locale.getLanguage());
    }

    public void removeName(Locale locale) {
        names.remove(locale.getLanguage());
    }
    
}
