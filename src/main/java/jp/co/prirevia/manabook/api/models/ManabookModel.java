package jp.co.prirevia.manabook.api.models;

import android.support.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Date;

/**
 * Base structure for Model classes.
 */

@JsonIgnoreProperties(ignoreUnknown = true)
public class ManabookModel implements Serializable {

    // The epoch, used as fallback when a date field is missing from the model,
    // so all objects will always have a date
    private static final Date DEFAULT_DATE = new Date(0);

    @JsonProperty(required = true, value = "id")
    private String mId = "0";

    @JsonProperty(required = true, value = "updated_at")
    private Date mUpdatedAt = DEFAULT_DATE;

    @JsonProperty(required = true, value = "created_at")
    private Date mCreatedAt = DEFAULT_DATE;

    /**
     * Checksum value for this Model.
     */
    @JsonProperty("checksum")
    private String mChecksum = "";

    /**
     * The download progress for this model.
     */
    @JsonProperty("progress")
    private long mProgress = 0;

    /**
     * The size of the file for this model.
     */
    @JsonProperty("file_size")
    private long mSize = 0;

    /**
     * The status this model is in.
     */
    @JsonProperty("status")
    private Status mStatus = Status.NEW;

    @NonNull
    private final Class mType;

    @NonNull
    private final String mTypeName;

    /**
     * getClass gives the runtime class, so for a subclass such as Page, mType and mTypeName name
     * that subclass.
     */
    public ManabookModel() {
        mType = getClass();
        mTypeName = mType.getSimpleName();
    }

    public void setStatus(Status status) {
        this.mStatus = status;
    }

    public Status getStatus() {
        return mStatus;
    }

    /**
     * The constant is on the left, so a null status yields false.
     */
    public boolean isDownloaded() {
        return Status.DOWNLOADED.equals(mStatus);
    }

    public boolean isDownloading() {
        return Status.DOWNLOADING.equals(mStatus);
    }

    @NonNull
    public Class getType() {
        return mType;
    }

    @NonNull
    public String getTypeName() {
        return mTypeName;
    }

    @NonNull
    public String getId() {
        return mId;
    }

    @NonNull
    public Date getUpdatedAt() {
        return mUpdatedAt;
    }

    @NonNull
    public Date getCreatedAt() {
        return mCreatedAt;
    }

    public long getSize() {
        return mSize;
    }

    @NonNull
    public String getChecksum() {
        return mChecksum;
    }

    /**
     * Set the download progress.
     * @param progress Long with the current download progress.
     */
    public synchronized void setProgress(long progress) {
        // This is synchronized because the Java memory model lets a long write be split in two.
        // The lock keeps a reader on another thread from seeing half an update.
        mProgress = progress;
    }

    /**
     * Get the download progress for this model.
     * @return Long with the current download progress.
     */
    public synchronized long getProgress() {
        return mProgress;
    }

    /**
     * Two models are equal when their ids match and they are the same concrete class. An Option
     * and a Page that share id "5" differ. getId may be overridden, as in Fact.
     */
    @Override
    public boolean equals(Object that) {
        boolean idEquals;
        boolean typeEquals;

        if (this == that) {
            return true;
        }

        if (that == null) {
            return false;
        }

        if (!(that instanceof ManabookModel)) {
            return false;
        }

        // Compare this object to the passed in object.
        // The objects are equal if they both have the same id and are the same type,
        final ManabookModel other = (ManabookModel) that;
        idEquals = (mId == null
                ? other.getId() == null
                : getId().equals(other.getId()));
        typeEquals = (mType == null
                ? other.getType() == null
                : mType.equals(other.getType()));

        return idEquals && typeEquals;
    }

    @Override
    public int hashCode() {
        // The hash is 31 * (1023 + id hash) + class hash, and it wraps on int overflow. For
        // example, id "0" (hash 48) gives 31 * 1071 = 33201 plus the class hash.
        int hash = 0x3FF;
        int factor = 0x1F;

        hash = hash + (mId == null ? 0 : mId.hashCode());
        hash = factor * hash + (mType == null ? 0 : mType.hashCode());

        return hash;
    }

    public enum Status {
        NEW,
        DOWNLOADING,
        FAILED,
        DOWNLOADED,
        DELETED
    }
}
