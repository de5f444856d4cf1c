package jp.co.prirevia.manabook.api.error;

import java.util.ArrayList;
import java.util.List;

import jp.co.prirevia.manabook.api.models.ManabookError;

/**
 * Extends ManabookException, not ManabookHttpException, so a catch of ManabookHttpException does
 * not catch a 404.
 */
public class ManabookNotFoundException extends ManabookException {

    /**
     * Create a ManabookNotFoundException with a message.
     *
     * @param message Any additional message to add.
     */
    @Deprecated
    public ManabookNotFoundException(String message) {
        // Leaves the error list empty.
        super(message);
    }

    /**
     * Create a ManabookNotFoundException with a message and cause.
     *
     * @param message Any additional message to add.
     * @param cause   Any other throwable cause.
     */
    public ManabookNotFoundException(String message, Throwable cause) {
        // Wraps the message in a one-error list whose code is the string "404".
        super(createErrorList(message), cause);
    }

    public ManabookNotFoundException(List<ManabookError> errorList, Throwable cause) {
        super(errorList, cause);
    }

    /**
     * Create an error for the given message.
     *
     * @param message Error title.
     * @return List with one ManabookError.
     */
    private static List<ManabookError> createErrorList(String message) {
        List<ManabookError> errorList = new ArrayList<ManabookError>();

        ManabookError error = new ManabookError();
        error.setTitle(message);
        error.setCode("404");

        errorList.add(error);
        return errorList;
    }
}
