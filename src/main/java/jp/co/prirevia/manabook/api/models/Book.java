/*
 * Holds a book read from JSON by Jackson, with each field given a non-null default so absent
 * properties leave usable values. Download progress and total size are sums over the cover image,
 * background music, cover audio and every page. The total size is computed once and cached. The
 * recommended age is derived from the category ids, and books sort by name.
 */
package jp.co.prirevia.manabook.api.models;

import android.support.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.prirevia.manabook.api.util.Constants;

/**
 * JSON properties with no matching field are skipped instead of failing the whole read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Book extends ManabookModel implements Comparable<Book>, Serializable {

    /**
     * Read from the JSON "type" property; isSurvey compares it against one content type string.
     */
    @JsonProperty("type")
    private String mContentType;

    /**
     * Each constant's toString yields the category id that getRecommendedAge matches exactly. The
     * English ids use the "english_tiers_" prefix, while the age ids use "age_tier_".
     */
    public enum RecommendedAge {

        AGE_TIER_1("age_tier_1"),
        AGE_TIER_2("age_tier_2"),
        AGE_TIER_3("age_tier_3"),
        AGE_TIER_4("age_tier_4"),

        ENGLISH_TIER_1("english_tiers_1"),
        ENGLISH_TIER_2("english_tiers_2"),
        ENGLISH_TIER_3("english_tiers_3"),
        ENGLISH_TIER_4("english_tiers_4"),
        ENGLISH_TIER_5("english_tiers_5"),;

        private String age;

        RecommendedAge(String age) {
            this.age = age;
        }

        @Override
        public String toString() {
            return this.age;
        }
    }



    /**
     * When read through ManabookMapper, a JSON null name becomes an empty string through its
     * String deserializer, not this default.
     */
    @JsonProperty(value = "name", required = true)
    private String mName = "No Name";

    @JsonProperty("description")
    private String mDescription = "";

    @JsonProperty("meta")
    private Meta mMeta = Meta.NULL;

    /**
     * Starts as the shared Constants list until deserialization or setCategoriesList replaces it.
     */
    @JsonProperty("category_ids")
    private List<String> mCategoriesList = Constants.EMPTY_CATEGORIES;

    @JsonProperty("cover_image")
    private Resource mCoverImage = Resource.NULL;

    @JsonProperty("default_bgm_audio")
    private Resource mDefaultBgm = Resource.NULL;

    @JsonProperty("cover_voice_audio")
    private Resource mCoverAudio = Resource.NULL;

    @JsonProperty("pages")
    private List<Page> mPages = Constants.EMPTY_PAGES;

    @JsonProperty("question_ids")
    private List<String> mQuestionIds = new ArrayList<>();

    @JsonProperty("rating_average")
    private float mRatingAverage = 0.0f;

    @JsonProperty("rating_count")
    private int mRatingCount = 0;

    @JsonProperty("content_bundle_id")
    private String mBundleId = "";

    /**
     * Defaults to the device's language at construction time and is stored as a bare language
     * code.
     */
    @JsonProperty("locale")
    private String mLocale = Locale.getDefault().getLanguage();

    @JsonProperty("content_group")
    private String contentGroup = "";

    // Cached total byte size; negative until computed.
    private long mSize = -1L;

    @NonNull
    public String getName() {
        return mName;
    }

    @NonNull
    public String getDescription() {
        return mDescription;
    }

    @NonNull
    public Resource getCoverImage() {
        // A JSON null for cover_image would leave the field null, so Resource.NULL is substituted.
        // This lets getProgress and getSize call through without null checks.
        if (mCoverImage == null) {
            return Resource.NULL;
        }
        return mCoverImage;
    }

    @NonNull
    public Resource getDefaultBgm() {
        if (mDefaultBgm == null) {
            return Resource.NULL;
        }
        return mDefaultBgm;
    }

    @NonNull
    public Resource getCoverAudio() {
        if (mCoverAudio == null) {
            return Resource.NULL;
        }
        return mCoverAudio;
    }

    @NonNull
    public List<Page> getPages() {
        return mPages;
    }

    @NonNull
    public List<String> getQuestionIds() {
        return mQuestionIds;
    }

    public int getQuestionCount() {
        return mQuestionIds.size();
    }

    public int getPageCount() {
        return mPages.size();
    }

    @NonNull
    public Page getPage(int position) {
        // Follows List.get, so a position outside 0 to getPageCount() - 1 throws
        // IndexOutOfBoundsException.
        return mPages.get(position);
    }

    /**
     * Obtain current Meta
     *
     * @return Meta object
     */
    @NonNull
    public Meta getMeta() {
        return mMeta;
    }

    /**
     * Obtain Categories List
     *
     * @return List of categories as strings
     */
    @NonNull
    public List<String> getCategoriesList() {
        return mCategoriesList;
    }

    /**
     * Obtain Average Rating
     *
     * @return Average of all user ratings
     */
    public float getRatingAvg() {
        return mRatingAverage;
    }

    public int getRatingCount() {
        return mRatingCount;
    }

    @NonNull
    public String getBundleId() {
        return mBundleId;
    }

    /**
     * Returns true if it's a survey book
     *
     * @return whether or not the book is a survey book
     */
    public boolean isSurvey() {
        // Calling equals on the constant makes a missing or null type return false rather than
        // throw.
        return "Content::Survey".equals(mContentType);
    }

    /**
     * Set Categories List
     *
     * @param categories NonNull list of string categories
     */
    public void setCategoriesList(@NonNull List<String> categories) {
        // Copies the list so later changes to the caller's list do not reach the book.
        mCategoriesList = new ArrayList<String>(categories);
    }

    /**
     * @return amount of bytes downloaded
     */
    @Override
    public long getProgress() {
        // Recomputed on every call, unlike getSize, so it reflects download state as it changes.
        long downloadSize = 0;
        downloadSize += getCoverImage().getProgress();
        downloadSize += getDefaultBgm().getProgress();
        downloadSize += getCoverAudio().getProgress();
        for (Page page : getPages()) {
            downloadSize += page.getProgress();
        }

        return downloadSize;
    }

    /**
     * @return cached total byte size or computes total  byte size of book.
     */
    @Override
    public long getSize() {
        // Only the first call sums the parts; a total of 0 is cached too. Page changes made
        // afterwards do not update the cached size.
        if (mSize < 0) {
            long size = 0;
            size += getCoverImage().getSize();
            size += getDefaultBgm().getSize();
            size += getCoverAudio().getSize();
            for (Page page : getPages()) {
                size += page.getSize();
            }

            mSize = size;
        }

        return mSize;
    }

    /**
     * @return the current download percentage
     */
    public int getProgressPercentage() {
        // Guards against division by zero when nothing has a known size. Otherwise, 250 of 1000
        // bytes gives 25. The result is truncated, so 999 of 1000 gives 99, not 100.
        if (getSize() <= 0) {
            return 0;
        } else {
            return (int) (getProgress() * 100.0 / getSize());
        }
    }

    @JsonIgnore
    @Override
    public int compareTo(Book book) {
        // Uses case-sensitive lexicographic String order, so "Zoo" sorts before "apple".
        return getName().compareTo(book.getName());
    }

    @NonNull
    public RecommendedAge getRecommendedAge() {        
        // AGE_TIER_2 is the default when no category matches. Because the loop never breaks, the
        // last matching id wins: ["age_tier_1", "english_tiers_3"] gives ENGLISH_TIER_3.
        RecommendedAge age = RecommendedAge.AGE_TIER_2;

        for (String category : getCategoriesList()) {
            if (RecommendedAge.AGE_TIER_1.toString().equals(category)) {
                age = RecommendedAge.AGE_TIER_1;
            } else if (RecommendedAge.AGE_TIER_2.toString().equals(category)) {
                age = RecommendedAge.AGE_TIER_2;
            } else if (RecommendedAge.AGE_TIER_3.toString().equals(category)) {
                age = RecommendedAge.AGE_TIER_3;
            } else if (RecommendedAge.AGE_TIER_4.toString().equals(category)) {
                age = RecommendedAge.AGE_TIER_4;
            } else if (RecommendedAge.ENGLISH_TIER_1.toString().equals(category)) {
                age = RecommendedAge.ENGLISH_TIER_1;
            } else if (RecommendedAge.ENGLISH_TIER_2.toString().equals(category)) {
                age = RecommendedAge.ENGLISH_TIER_2;
            } else if (RecommendedAge.ENGLISH_TIER_3.toString().equals(category)) {
                age = RecommendedAge.ENGLISH_TIER_3;
            } else if (RecommendedAge.ENGLISH_TIER_4.toString().equals(category)) {
                age = RecommendedAge.ENGLISH_TIER_4;
            } else if (RecommendedAge.ENGLISH_TIER_5.toString().equals(category)) {
                age = RecommendedAge.ENGLISH_TIER_5;
            }
        }

        return age;
    }

    public void setLocale(Locale locale) {
        // Keeps only the language code, so the country part of the given Locale is dropped.
        mLocale = locale.getLanguage();
    }

    public Locale getLocale() {
        // Builds a new Locale from the stored language code on each call.
        return new Locale(mLocale);
     }

    public String getLanguage() {
        return mLocale;
    }

    public void setContentGroup(String contentGroup) {
        this.contentGroup = contentGroup;
    }

    public String getContentGroup() {
        return contentGroup;
    }

    /**
     * Defaults to the time the instance was created until JSON or setUpdatedAt replaces it.
     */
    @JsonProperty("updated_at")
    private Date mUpdatedAt = new Date();

    public void setUpdatedAt(Date updatedAt) {
        this.mUpdatedAt = updatedAt;
    }

    @NonNull
    @Override
    public Date getUpdatedAt() {
        // Returns the stored Date itself, so mutating it changes the book's value.
        return this.mUpdatedAt;
    }
}
