/*
 * Unchecked wrapper for delete failures. Parent tasks receive it as the cause of an
 * ExecutionException and wrap it again.
 */
package jp.co.prirevia.manabook.api.cache;

/**
 * Exception class wrapping any deleting issue
 */
public class DeleteException extends RuntimeException {

    public DeleteException(Throwable throwable) {

        super(throwable);
    }

    public DeleteException(String msg) {
        super(msg);
    }

    public DeleteException(String msg, Throwable throwable) {

        super(msg, throwable);
    }
}
