/*
 * Describes a downloadable media file parsed from JSON, nesting a ResourceFile that holds a File
 * with a plain URL plus optional high, mid, low and preview URLs. A quality level kept in a static
 * field, shared by every Resource, decides which URL getUrl returns, dropping to lower tiers and
 * finally to the plain URL. Size and checksum are delegated to the nested ResourceFile. Equality
 * and hashing use the id, the type and the URL chosen at the current quality.
 */
package jp.co.prirevia.manabook.api.models;

import android.support.annotation.IntDef;
import android.support.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.URL;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Resource extends ManabookModel {
    /**
     * Quality levels passed to setQuality; DEFAULT skips the tiered URLs and goes straight to the
     * plain url.
     */
    public static final int DEFAULT = 0;
    public static final int LOW = 1;
    public static final int MEDIUM = 2;
    public static final int HIGH = 3;

    @IntDef({
        HIGH,
        MEDIUM,
        LOW,
        DEFAULT
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface Quality {
    }

    private static final String DEFAULT_LOCALE = "en";
    /**
     * Static, so one setQuality call changes the URL that getUrl, equals and hashCode use for
     * every instance.
     */
    private static int sQuality = DEFAULT;

    /**
     * Sentinel for a missing resource; its nested parts are their own NULL sentinels, so every URL
     * it reports is null.
     */
    public static final Resource NULL = new Resource();

    @JsonProperty("locale")
    private String mLocale = DEFAULT_LOCALE;

    @JsonProperty(value = "resource", required = true)
    private ResourceFile mResourceFile = ResourceFile.NULL;

    @JsonProperty("meta")
    private Meta mMeta = Meta.NULL;

    public static @Quality int getQuality() {
        return sQuality;
    }

    public static void setQuality(@Quality int quality) {
        sQuality = quality;
    }

    @NonNull
    public Meta getMeta() {
        return mMeta;
    }

    @NonNull
    public String getLocale() {
        return mLocale;
    }

    @Override
    public long getSize() {
        return mResourceFile.getSize();
    }

    @Override
    @NonNull
    public String getChecksum() {
        return mResourceFile.getChecksum();
    }

    public URL getDefaultUrl() {
        return mResourceFile.getDefaultUrl();
    }

    public URL getHighUrl() {
        return mResourceFile.getHighUrl();
    }

    public URL getMidUrl() {
        return mResourceFile.getMidUrl();
    }

    public URL getLowUrl() {
        return mResourceFile.getLowUrl();
    }

    public URL getPreviewUrl() {
        return mResourceFile.getPreviewUrl();
    }

    public boolean hasHighUrl() {
        return getHighUrl() != null;
    }

    public boolean hasMidUrl() {
        return getMidUrl() != null;
    }

    public boolean hasLowUrl() {
        return getLowUrl() != null;
    }

    public boolean hasPreviewUrl() {
        return getPreviewUrl() != null;
    }

    /**
     * returns url of the resource according to the quality set with setQuality.
     * if the quality selected does not have a corresponding URL, fall back to a lesser quality
     * and return that.
     * @return url of the resource
     */
    public URL getUrl() {
        // Cases have no break, so a missing tier drops to the next lower one. Example: quality
        // HIGH with only mid and plain URLs returns the mid URL; with none of the three tiers it
        // returns the plain URL, which may itself be null.
        switch(sQuality) {
        case HIGH:
            if (hasHighUrl()) {
                return getHighUrl();
            }
        case MEDIUM:
            if (hasMidUrl()) {
                return getMidUrl();
            }
        case LOW:
            if (hasLowUrl()) {
                return getLowUrl();
            }
        }
        return getDefaultUrl();
    }

    /**
     * Because getUrl depends on the static quality, two resources can compare equal at one quality
     * and unequal at another; a missing URL compares as the empty string.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Resource)) return false;
        Resource res = (Resource) o;
        String thisUrlStr = getUrl() == null ? "" : getUrl().toString();
        String thatUrlStr = res.getUrl() == null ? "" : res.getUrl().toString();
        return (getId() == null ? res.getId() == null : getId().equals(res.getId())) &&
            (getType() == null ? res.getType() == null : getType().equals(res.getType())) &&
            thisUrlStr.equals(thatUrlStr);
    }

    /**
     * Uses the same three values as equals, so resources equal under the current quality also hash
     * alike.
     */
    @Override
    public int hashCode() {
        int result = 37;
        result = 31 * result + (getId() == null ? 0 : getId().hashCode());
        result = 31 * result + (getType() == null ? 0 : getType().hashCode());
        result = 31 * result + (getUrl() == null ? 0 : getUrl().toString().hashCode());
        return result;
    }

    /**
     * Middle layer matching the JSON "resource" object; it only forwards URL lookups to its File.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class ResourceFile extends ManabookModel {
        static final ResourceFile NULL = new ResourceFile();

        @JsonProperty(value = "file", required = true)
        private File mFile = File.NULL;

        public URL getDefaultUrl() {
            return mFile.getDefaultUrl();
        }

        public URL getHighUrl() {
            return mFile.getHighUrl();
        }

        public URL getMidUrl() {
            return mFile.getMidUrl();
        }

        public URL getLowUrl() {
            return mFile.getLowUrl();
        }

        public URL getPreviewUrl() {
            return mFile.getPreviewUrl();
        }
    }

    /**
     * Holds the plain url and one Url wrapper per tier; an absent tier keeps Url.NULL, whose URL
     * is null, and the has...Url checks test for exactly that null.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class File implements Serializable {
        static final File NULL = new File();

        @JsonProperty("url")
        private URL mUrl = null;

        @JsonProperty("high")
        private Url mHigh = Url.NULL;

        @JsonProperty("mid")
        private Url mMid = Url.NULL;

        @JsonProperty("low")
        private Url mLow = Url.NULL;

        @JsonProperty("preview")
        private Url mPreview = Url.NULL;

        public URL getDefaultUrl() {
            return mUrl;
        }

        @NonNull
        public URL getHighUrl() {
            return mHigh.getUrl();
        }

        @NonNull
        public URL getMidUrl() {
            return mMid.getUrl();
        }

        @NonNull
        public URL getLowUrl() {
            return mLow.getUrl();
        }

        @NonNull
        public URL getPreviewUrl() {
            return mPreview.getUrl();
        }
    }

    /**
     * Wraps the "url" value of one tier's nested JSON object.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class Url implements Serializable {
        static final Url NULL = new Url();

        @JsonProperty("url")
        private URL mUrl = null;

        public URL getUrl() {
            return mUrl;
        }
    }
}
