/*
 * Converts Retrofit failures into ManabookException subclasses so callers can catch by category
 * rather than by Retrofit kind. Conversion failures keep the raw body text, and network failures
 * get a fixed error entry. HTTP failures first try to read the body as a ManabookErrorList, then
 * pick a subclass from the status code. The errors list is attached whether or not the body could
 * be read.
 */
package jp.co.prirevia.manabook.api.error;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.List;

import jp.co.prirevia.manabook.api.converter.JacksonConverter;
import jp.co.prirevia.manabook.api.models.ManabookError;
import jp.co.prirevia.manabook.api.models.ManabookErrorList;

import retrofit.ErrorHandler;
import retrofit.RetrofitError;

/**
 * Registered with Retrofit as its ErrorHandler, so every failed call passes through handleError.
 */
public class ManabookErrorHandler implements ErrorHandler {

    private static final ObjectMapper MAPPER = new JacksonConverter().getMapper();

    /**
     * Convert a {@linkplain RetrofitError} into a {@linkplain ManabookException}.
     *
     * @param retrofitError The error to convert.
     * @return ManabookException to be thrown to user.
     */
    public static ManabookException retrofitToManabook(RetrofitError retrofitError) {
        RetrofitError.Kind kind = retrofitError.getKind();
        // A CONVERSION kind means a body arrived but could not be turned into the expected type,
        // so the body text is kept in a json_parse_error entry for inspection.
        if (kind == RetrofitError.Kind.CONVERSION) {
            // try to get the response as a string
            String response = (String)retrofitError.getBodyAs(String.class);
            return new ManabookJsonException(response, retrofitError);
        } else if (kind.equals(RetrofitError.Kind.NETWORK)) {
            return new ManabookNetworkException(retrofitError);
        } else if (kind.equals(RetrofitError.Kind.HTTP)) {

            int status = retrofitError.getResponse().getStatus();

            // Starts empty so the exception still carries a list when the body yields no error
            // list.
            List<ManabookError> errors = Collections.emptyList();

            ManabookErrorList manabookErrorList = null;
            try {
                // getBodyAs runs the body through the converter, and a body that is not an error
                // list can make it throw a RuntimeException. Catching it keeps status-based
                // classification working.
                manabookErrorList = (ManabookErrorList) retrofitError.getBodyAs(ManabookErrorList.class);
            } catch (RuntimeException e) {
                // the body is no error list (e.g. a gateway's page): the status alone tells the error
            }
            if (manabookErrorList != null) {
                errors = manabookErrorList.getErrors();
            }

            // Only 401, 403, 404 and 409 get dedicated types. For example, 500 or 400 falls
            // through to the generic ManabookHttpException with the same errors list.
            if (status == 401) {
                return new ManabookUnauthorizedException(errors, retrofitError);
            }
            if (status == 403) {
                return new ManabookForbiddenException(errors, retrofitError);
            }
            if (status == 404) {
                return new ManabookNotFoundException(errors, retrofitError);
            }
            if (status == 409) {
                return new ManabookDuplicateResourceException(errors, retrofitError);
            }
            return new ManabookHttpException(errors, retrofitError);
        } else {
            // Any remaining kind, such as an unexpected failure, gets the base exception with no
            // parsed errors.
            return new ManabookException(retrofitError);
        }
    }

    @Override
    public Throwable handleError(RetrofitError cause) {
        // Retrofit throws whatever Throwable is returned here in place of the RetrofitError.
        return retrofitToManabook(cause);
    }
}
