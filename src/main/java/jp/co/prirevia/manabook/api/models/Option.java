/*
 * Models one answer option: a required description, an optional illustration image and voice clip
 * as Resource objects, and a correctness flag. The getters map missing or null resources to
 * Resource.NULL, so the has* checks, size and progress can call them without null tests. Size and
 * progress are sums over the image and voice, replacing the base class's own fields.
 */
package jp.co.prirevia.manabook.api.models;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Option extends ManabookModel {

    private static final String EMPTY_DESCRIPTION = "";

    @JsonProperty(required = true, value = "description")
    private String mDescription = EMPTY_DESCRIPTION;

    @JsonProperty("illustration_image")
    private Resource mIllustrationImage = Resource.NULL;

    @JsonProperty("voice_audio")
    private Resource mVoiceAudio = Resource.NULL;

    @JsonProperty("correct")
    private boolean mCorrect = false;

    public boolean isCorrect() {
        return mCorrect;
    }

    @NonNull
    public String getDescription() {
        return mDescription;
    }

    @NonNull
    public Resource getImage() {
        if (mIllustrationImage == null) {
            return Resource.NULL;
        }
        return mIllustrationImage;
    }

    @NonNull
    public Resource getVoice() {
        if (mVoiceAudio == null) {
            return Resource.NULL;
        }
        return mVoiceAudio;
    }

    /**
     * Returns true only when the voice is not Resource.NULL (tested with equals) and its URL is
     * non-null with a non-empty string form. hasImage applies the same test to the image.
     */
    public boolean hasVoice() {
        if (Resource.NULL.equals(getVoice())) {
            return false;
        }
        return getVoice().getUrl() != null && !TextUtils.isEmpty(getVoice().getUrl().toString());
    }

    public boolean hasImage() {
        if (Resource.NULL.equals(getImage())) {
            return false;
        }
        return getImage().getUrl() != null && !TextUtils.isEmpty(getImage().getUrl().toString());
    }

    public boolean hasDescription() {
        return !TextUtils.isEmpty(mDescription);
    }

    /**
     * For example, an image size of 2000 and a voice size of 3000 give 5000; an absent resource
     * adds whatever Resource.NULL reports.
     */
    @Override
    public long getSize() {
        long sum = 0;
        sum += getImage().getSize();
        sum += getVoice().getSize();
        return sum;
    }

    @Override
    public long getProgress() {
        long sum = 0;
        sum += getImage().getProgress();
        sum += getVoice().getProgress();
        return sum;
    }
}
