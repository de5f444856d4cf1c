/*
 * Signals a 409 response from ManabookErrorHandler, carrying whatever error entries the server's
 * body yielded.
 */
package jp.co.prirevia.manabook.api.error;

import java.util.List;

import jp.co.prirevia.manabook.api.models.ManabookError;

public class ManabookDuplicateResourceException extends ManabookHttpException {

    public ManabookDuplicateResourceException(List<ManabookError> errorList, Throwable cause) {
        super(errorList, cause);
    }

}
