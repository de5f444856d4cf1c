/*
 * Signals a 403 response from ManabookErrorHandler, carrying the server's parsed error entries.
 */
package jp.co.prirevia.manabook.api.error;

import java.util.List;

import jp.co.prirevia.manabook.api.models.ManabookError;

public class ManabookForbiddenException extends ManabookHttpException {

    public ManabookForbiddenException(List<ManabookError> errorList, Throwable cause) {
        super(errorList, cause);
    }
}
