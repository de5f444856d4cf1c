/*
 * Models one page: a subtitle, four optional media resources (illustration, background music,
 * voice and voice subtitle), the ids of its questions, and a list of extra binaries. Each media
 * getter maps a null field to Resource.NULL, and the has* checks, getSize and getProgress all go
 * through those getters, so a JSON null for a media key never reaches callers. Size and progress
 * sum only the four media resources; the binaries are not counted. With NON_NULL inclusion, null
 * fields are left out when a Page is serialized.
 */
package jp.co.prirevia.manabook.api.models;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Page extends ManabookModel {

    @JsonProperty("subtitle")
    private String mSubtitle = "";

    @JsonProperty("illustration_image")
    private Resource mIllustration = Resource.NULL;

    @JsonProperty("bgm_audio")
    private Resource mBgm = Resource.NULL;

    @JsonProperty("voice_audio")
    private Resource mVoice = Resource.NULL;

    @JsonProperty("voice_subtitle")
    private Resource mVoiceSubtitle = Resource.NULL;

    @JsonProperty("question_ids")
    private List<String> mQuestionIds = new ArrayList<>();

    @JsonProperty("binaries")
    private List<Resource> mBinaries = new ArrayList<>();

    @NonNull
    public String getSubtitle() {
        return mSubtitle;
    }

    @NonNull
    public List<String> getQuestionIds() {
        return mQuestionIds;
    }

    /**
     * Compares against Resource.NULL by reference, then requires a non-null URL whose string form
     * is non-empty. hasBgm, hasVoice and hasSubtitle repeat this test for their own resource.
     */
    public boolean hasImage() {
        return getImage() != Resource.NULL
                && getImage().getUrl() != null
                && !TextUtils.isEmpty(getImage().getUrl().toString());
    }

    public boolean hasBgm() {
        return getBgm() != Resource.NULL
                && getBgm().getUrl() != null
                && !TextUtils.isEmpty(getBgm().getUrl().toString());
    }

    public boolean hasVoice() {
        return getVoice() != Resource.NULL
                && getVoice().getUrl() != null
                && !TextUtils.isEmpty(getVoice().getUrl().toString());
    }

    public boolean hasSubtitle() {
        return getVoiceSubtitle() != Resource.NULL
                && getVoiceSubtitle().getUrl() != null
                && !TextUtils.isEmpty(getVoiceSubtitle().getUrl().toString());
    }

    @Override
    public long getProgress() {
        long sum = 0;
        sum += getImage().getProgress();
        sum += getBgm().getProgress();
        sum += getVoice().getProgress();
        sum += getVoiceSubtitle().getProgress();
        return sum;
    }

    /**
     * Binaries are not counted; for example, image 100, bgm 200, voice 300 and subtitle 0 give 600
     * whatever mBinaries holds.
     */
    @Override
    public long getSize() {
        long sum = 0;
        sum += getImage().getSize();
        sum += getBgm().getSize();
        sum += getVoice().getSize();
        sum += getVoiceSubtitle().getSize();
        return sum;
    }

    @NonNull
    public Resource getImage() {
        if (mIllustration == null) {
            return Resource.NULL;
        }
        return mIllustration;
    }

    @NonNull
    public Resource getBgm() {
        if (mBgm == null) {
            return Resource.NULL;
        }
        return mBgm;
    }

    @NonNull
    public Resource getVoice() {
        if (mVoice == null) {
            return Resource.NULL;
        }
        return mVoice;
    }

    @NonNull
    public Resource getVoiceSubtitle() {
        if (mVoiceSubtitle == null) {
            return Resource.NULL;
        }
        return mVoiceSubtitle;
    }

    /**
     * Returns Resource.NULL only when the list is empty. Any other out-of-range index, such as 3
     * on a two-item list or a negative index, throws IndexOutOfBoundsException from List.get.
     */
    public Resource getBinary(int index) {
        if (mBinaries.size() <= 0) {
            return Resource.NULL;
        }
        return mBinaries.get(index);
    }

    /**
     * Read-only view, so callers cannot change the page's binaries through it.
     */
    public List<Resource> getBinaries() {
        return Collections.unmodifiableList(mBinaries);
    }
}
