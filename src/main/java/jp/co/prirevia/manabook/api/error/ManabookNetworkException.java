package jp.co.prirevia.manabook.api.error;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.prirevia.manabook.api.models.ManabookError;

/**
 * Network errors.
 */
public class ManabookNetworkException extends ManabookException {
    private static final String CODE = "network_error";
    private static final String TITLE = "Network error";
    /**
     * Every instance shares one unmodifiable list and one ManabookError. Adding to getErrors()
     * throws UnsupportedOperationException.
     */
    private static final List<ManabookError> ERRORS;

    static {
        List<ManabookError> errors = new ArrayList<ManabookError>();

        ManabookError error = new ManabookError();
        error.setCode(CODE);
        error.setTitle(TITLE);

        errors.add(error);

        ERRORS = Collections.unmodifiableList(errors);
    }


    /**
     * Create a ManabookNetworkException with a message.
     *
     * @param message Any additional message to add.
     */
    @Deprecated
    public ManabookNetworkException(String message) {
        // Unlike the cause constructor, this leaves the error list empty.
        super(message);
    }

    /**
     * Create a ManabookNetworkException with a cause.
     *
     * @param cause Any other throwable cause.
     */
    public ManabookNetworkException(Throwable cause) {
        super(ERRORS, cause);
    }
}
