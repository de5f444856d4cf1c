/*
 * Holds descriptive metadata read from JSON: credit names, question type and display values, a
 * subtitle flag, and a featured flag with its order. Each credit field starts as DEFAULT_AUTHOR,
 * so any credit missing from the JSON reads back as that default. The question type and display
 * strings have no default.
 */
package jp.co.prirevia.manabook.api.models;

import android.support.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Meta implements Serializable {

    /**
     * A single shared instance that carries only the field defaults.
     */
    public static final Meta NULL = new Meta();
    private static final String DEFAULT_AUTHOR = "Example Press";

    @JsonProperty("author")
    private String mAuthor = DEFAULT_AUTHOR;

    @JsonProperty("editor")
    private String mEditor = DEFAULT_AUTHOR;

    @JsonProperty("illustrator")
    private String mIllustrator = DEFAULT_AUTHOR;

    @JsonProperty("composer")
    private String mComposer = DEFAULT_AUTHOR;

    @JsonProperty("narrator")
    private String mNarrator = DEFAULT_AUTHOR;

    @JsonProperty("includes_subtitles")
    private boolean mIncludesSubtitles = false;

    /**
     * Public and without a default, so it stays null unless the JSON supplies "question_type";
     * mDisplay behaves the same way for "display".
     */
    @JsonProperty("question_type")
    public String mQuestionType;

    @JsonProperty("display")
    public String mDisplay;

    @JsonProperty("featured")
    private boolean mFeatured = false;

    /**
     * Read from the camel-case key "featuredOrder", unlike the snake-case keys used elsewhere; it
     * is 0 when absent.
     */
    @JsonProperty("featuredOrder")
    private int mFeaturedOrder = 0;

    @NonNull
    public String getAuthor() {
        return mAuthor;
    }

    @NonNull
    public String getEditor() {
        return mEditor;
    }

    @NonNull
    public String getIllustrator() {
        return mIllustrator;
    }

    @NonNull
    public String getComposer() {
        return mComposer;
    }

    @NonNull
    public String getNarrator() {
        return mNarrator;
    }

    @NonNull
    public String getQuestionType() {
        return mQuestionType;
    }

    @NonNull
    public String getQuestionDisplay() {
        return mDisplay;
    }

    public boolean includesSubtitles() {
        return mIncludesSubtitles;
    }

    public boolean getFeatured() { return mFeatured; }

    public int getFeaturedOrder() { return mFeaturedOrder; }
}
