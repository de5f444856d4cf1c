package jp.co.prirevia.manabook.api.error;

import java.util.ArrayList;
import java.util.List;

import jp.co.prirevia.manabook.api.models.ManabookError;

/**
 * Exception specifically for malformed JSON response bodies.
 */
public class ManabookJsonException extends ManabookException {

    private static final String CODE = "json_parse_error";
    private static final String META_JSON = "json";

    private String mJson;

    /**
     * Create with a JSON string and the causing error.
     *
     * @param json  The malformed JSON that could not be parsed.
     * @param cause The throwable that caused the JSON parse adapter to fail.
     */
    public ManabookJsonException(String json, Throwable cause) {
        // Always carries exactly one error, with code json_parse_error.
        super(createErrors(json), cause);
    }

    /**
     * Create an error for the given JSON string.
     *
     * @param json JSON string.
     * @return List with one ManabookError.
     */
    private static List<ManabookError> createErrors(String json) {
        List<ManabookError> errors = new ArrayList<ManabookError>();

        ManabookError error = new ManabookError();
        error.setCode(CODE);
        // The body is kept under the meta key "json" as given, null included.
        error.setMeta(META_JSON, json);

        errors.add(error);
        return errors;
    }
}
