/*
 * Holds a rating of one content item: a score, a comment, a visibility flag and the rated
 * content's id, each mapped to a JSON key and changed through a plain setter.
 */
package jp.co.prirevia.manabook.api.models;

import android.support.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Rating extends ManabookModel {
    @JsonProperty("score")
    private int mScore = 0;

    @JsonProperty("comment")
    private String mComment = "";

    /**
     * Stays null until setContentId is called or the JSON supplies content_id.
     */
    @JsonProperty("content_id")
    private String mContentId = null;

    @JsonProperty("visible")
    private boolean mVisible = false;

    public void setScore(int score) {
        mScore = score;
    }

    @NonNull
    public int getScore() {
        return mScore;
    }

    public void setComment(String comment) {
        mComment = comment;
    }

    @NonNull
    public String getComment() {
        return mComment;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setContentId(String contentId) {
        mContentId = contentId;
    }

    public String getContentId() {
        return mContentId;
    }

}
