package jp.co.prirevia.manabook.api.error;

import java.util.Collections;
import java.util.List;

import jp.co.prirevia.manabook.api.models.ManabookError;

/**
 * Unchecked, so it passes through API interface methods without being declared.
 */
public class ManabookException extends RuntimeException {

    /**
     * List of errors attributed to the exception.
     */
    private List<ManabookError> mErrors = Collections.emptyList();

    /**
     * Create a ManabookException with a message.
     *
     * @param message Any additional message to add.
     */
    @Deprecated
    public ManabookException(String message) {
        // Keeps the empty error list.
        super(message);
    }

    /**
     * Create a ManabookException with a message and cause.
     *
     * @param message Any additional message to add.
     * @param cause   Any other throwable cause.
     */
    public ManabookException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Create a ManabookException with a cause.
     *
     * @param cause Any other throwable cause.
     */
    public ManabookException(Throwable cause) {
        super("Unknwon exception", cause);
    }

    /**
     * Create a ManabookException with a list of {@linkplain ManabookError ManabookErrors} and a cause.
     *
     * @param errors List of {@linkplain ManabookError ManabookErrors}.
     * @param cause  Any other throwable cause.
     */
    public ManabookException(List<ManabookError> errors, Throwable cause) {
        // The message becomes cause.toString(), or null when cause is null.
        super(cause);

        // Stored as given, not copied. A null list passed here is what getErrors returns.
        mErrors = errors;
    }

    /**
     * Get a list of errors returned by the API.
     *
     * @return The list of errors.
     */
    public List<ManabookError> getErrors() {
        return mErrors;
    }
}
