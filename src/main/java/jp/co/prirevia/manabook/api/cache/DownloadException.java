/*
 * Unchecked exception for a failed download, built from a cause, a message, or both.
 */
package jp.co.prirevia.manabook.api.cache;

/**
 * Exception class wrapping any downloading issue
 */
public class DownloadException extends RuntimeException {

    public DownloadException(Throwable throwable) {

        super(throwable);
    }

    public DownloadException(String msg) {
        super(msg);
    }

    public DownloadException(String msg, Throwable throwable) {

        super(msg, throwable);
    }
}
