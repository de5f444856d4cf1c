package jp.co.prirevia.manabook.api.error;

import java.util.List;

import jp.co.prirevia.manabook.api.models.ManabookError;

/**
 * Extends ManabookException directly, so a catch of ManabookHttpException does not catch a 401.
 */
public class ManabookUnauthorizedException extends ManabookException {

    /**
     * Create a ManabookUnauthorizedException with a message.
     *
     * @param message Any additional message to add.
     */
    @Deprecated
    public ManabookUnauthorizedException(String message) {
        super(message);
    }

    public ManabookUnauthorizedException(List<ManabookError> errorList, Throwable cause) {
        super(errorList, cause);
    }

}
