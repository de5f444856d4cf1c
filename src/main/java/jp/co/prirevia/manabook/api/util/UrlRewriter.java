/*
 * Replaces every match of a regular expression in a string with a fixed replacement. By default it
 * matches the scheme and host prefix. An instance missing either value returns its input
 * unchanged.
 */
package jp.co.prirevia.manabook.api.util;

public class UrlRewriter {

    private static final String DEFAULT_REGEXP = "(http|https)://.+?/";
    public static final UrlRewriter NULL = new UrlRewriter();

    private final String mRegexp;
    private final String mStr;

    public UrlRewriter() {
        mRegexp = null;
        mStr = null;
    }

    public UrlRewriter(final String str) {
        this(DEFAULT_REGEXP, str);
    }

    public UrlRewriter(final String regexp, final String str) {
        mRegexp = regexp;
        mStr = str;
    }

    public String rewrite(final String str) {
        if ((mRegexp == null) || (mStr == null)) {
            return str;
        } else {
            // Because replaceAll is used, any $ or \ in mStr is read as a group reference or an
            // escape.
            return str.replaceAll(mRegexp, mStr);
        }
    }
}
