/*
 * Models a question parsed from JSON, holding its text, type metadata, answer options and attached
 * image, voice and binary resources. Getters fall back to sentinel objects such as Resource.NULL,
 * so callers get a non-null value even when the JSON held null. Download state, size and progress
 * are summed over the image, the voice and every option, and the percentage is derived from those
 * totals. Type and display checks compare fixed strings against values from the Meta object.
 */
package jp.co.prirevia.manabook.api.models;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.prirevia.manabook.api.util.Constants;

/**
 * Unknown JSON keys are skipped, so extra server fields do not fail parsing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Question extends ManabookModel {
    private static final String EMPTY_DESCRIPTION = "";
    private static final String EMPTY_TITLE = "No Title";

    /**
     * The defaults keep the getters non-null when a field is absent or the object is built without
     * JSON.
     */
    @JsonProperty(value = "title", required = true)
    private String mTitle = EMPTY_TITLE;

    @JsonProperty(value = "description", required = true)
    private String mDescription = EMPTY_DESCRIPTION;

    @JsonProperty("meta")
    private Meta mMeta = Meta.NULL;

    @JsonProperty("question_options")
    private List<Option> mOptions = Constants.EMPTY_OPTIONS;

    @JsonProperty("illustration_image")
    private Resource mIllustrationImage = Resource.NULL;

    @JsonProperty("voice_audio")
    private Resource mVoiceAudio = Resource.NULL;

    @JsonProperty("category_ids")
    private List<String> mCategories = new ArrayList<>();

    @JsonProperty("page_ids")
    private List<String> mPageIds = new ArrayList<>();

    @JsonProperty("binaries")
    private List<Resource> mBinaries = new ArrayList<>();

    private long mSize = -1;

    @NonNull
    public String getTitle() {
        return mTitle;
    }

    @NonNull
    public String getDescription() {
        return mDescription;
    }

    /**
     * A JSON null for illustration_image can overwrite the field default with null, so this maps
     * that case back to Resource.NULL.
     */
    @NonNull
    public Resource getImage() {
        if (null == mIllustrationImage) {
            return Resource.NULL;
        }
        return mIllustrationImage;
    }

    @NonNull
    public Resource getVoice() {
        if (null == mVoiceAudio) {
            return Resource.NULL;
        }
        return mVoiceAudio;
    }

    @NonNull
    public List<String> getCategories() {
        return mCategories;
    }

    @NonNull
    public List<String> getPageIds() {
        return mPageIds;
    }

    @NonNull
    public List<Option> getOptions() {
        return mOptions;
    }

    /**
     * Copies the given list, so later changes to the caller's list do not reach this question.
     */
    public void setOptions(@NonNull List<Option> options) {
        mOptions = new ArrayList<>(options);
    }

    @NonNull
    public Meta getMeta() {
        return mMeta;
    }

    /**
     * Rejects the sentinel first, then requires a non-empty URL for the quality currently set on
     * Resource; getUrl itself already falls back through lower tiers to the default URL.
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

    public boolean isSuggestion() {
        return "suggestion".equals(getMeta().getQuestionType());
    }

    public boolean isActivity() {
        return "activity".equals(getMeta().getQuestionType());
    }

    /**
     * Matches the same "challenge" type string as isChallenge.
     */
    public boolean isAdvanced() {
        return "challenge".equals(getMeta().getQuestionType());
    }

    public boolean isMedium() {
        return "medium".equals(getMeta().getQuestionType());
    }

    public boolean isBasic() {
        return "basic".equals(getMeta().getQuestionType());
    }

    public boolean isRegular() {
        return "regular".equals(getMeta().getQuestionType());
    }

    public boolean isChallenge() {
        return "challenge".equals(getMeta().getQuestionType());
    }

    /**
     * Display timing comes from the Meta question display value, not from the question type.
     */
    public boolean isBefore() {
        return "before".equals(getMeta().getQuestionDisplay());
    }

    public boolean isAfter() {
        return "after".equals(getMeta().getQuestionDisplay());
    }

    public boolean isDuring() {
        return "during".equals(getMeta().getQuestionDisplay());
    }

    public boolean isKinesthetic() {
        return mCategories.contains("mi_kinesthetic");
    }

    public boolean hasOptions() {
        return !mOptions.isEmpty();
    }

    /**
     * True only when every option reports downloaded and the base check also passes; with no
     * options the base result decides.
     */
    @Override
    public boolean isDownloaded() {
        for (Option option : getOptions()) {
            if (!option.isDownloaded()) {
                return false;
            }
        }
        return super.isDownloaded();
    }

    /**
     * The sum of image, voice and option sizes is cached in mSize on the first call, with -1
     * marking "not yet computed", so later calls return that stored total without summing again.
     */
    @Override
    public long getSize() {
        if (mSize < 0) {
            long totalSize = 0;

            totalSize += getImage().getSize();
            totalSize += getVoice().getSize();

            for (Option option : getOptions()) {
                totalSize += option.getSize();
            }

            mSize = totalSize;
        }

        return mSize;
    }

    /**
     * Not cached, unlike getSize, so each call reflects the current progress of every part.
     */
    @Override
    public long getProgress() {
        long absoluteProgress = 0;

        absoluteProgress += getImage().getProgress();
        absoluteProgress += getVoice().getProgress();

        for (Option option : getOptions()) {
            absoluteProgress += option.getProgress();
        }

        return absoluteProgress;
    }

    /**
     * Example: size 200 and progress 50 give 25; a size of zero or less returns 0 instead of
     * dividing.
     */
    public int getProgressPercentage() {
        if (getSize() <= 0) {
            return 0;
        }
        return (int) (getProgress() * 100.0 / getSize());
    }

    /**
     * Returns Resource.NULL only when there are no binaries; otherwise nth must be a valid index
     * into the list.
     */
    public Resource getBinary(int nth) {
        if (mBinaries.size() <= 0) {
            return Resource.NULL;
        }
        return mBinaries.get(nth);
    }

    /**
     * Read-only view, so callers cannot change the stored list through it.
     */
    public List<Resource> getBinaries() {
        return Collections.unmodifiableList(mBinaries);
    }

    public int getViews() {
        return 1;
    }
}
