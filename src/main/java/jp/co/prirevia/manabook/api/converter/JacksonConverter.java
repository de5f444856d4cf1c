package jp.co.prirevia.manabook.api.converter;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;

import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;

/**
 * A {@linkplain Converter} which uses `Jackson` to serialize instances of class
 * to/from JSON.
 */
public class JacksonConverter implements retrofit.converter.Converter {

    /**
     * The content type sent with every request body that toBody builds.
     */
    private static final String MIME_TYPE = "application/json; charset=UTF-8";

    private final ManabookMapper objectMapper;

    /**
     * Creates an instance using an {@linkplain ManabookMapper default}
     */
    public JacksonConverter() {
        this(new ManabookMapper());
    }

    /**
     * Creates an instance using the supplied {@code ObjectMapper} for serialization and
     * deserialization.
     *
     * @param objectMapper The object mapper used to serialize instances to and from JSON.
     */
    public JacksonConverter(final ManabookMapper objectMapper) {
        // Stored as given. The same mapper reads responses and writes requests.
        this.objectMapper = objectMapper;
    }

    /**
     * Get a reference to the underlying JSON object mapper for this converter.
     */
    public ObjectMapper getMapper() {
        return objectMapper;
    }

    @Override
    public Object fromBody(final TypedInput body, final Type type) throws ConversionException {

        // Bodies typed as other than JSON are not converted.
        if (body.mimeType() != null && !body.mimeType().startsWith("application/json")) {
            return null;
        }

        // A body with no mime type is also parsed as JSON.
        try {
            // The reflective Type keeps its generic arguments, so a List<Book> target reads as
            // Book elements rather than maps.
            JavaType javaType = objectMapper.getTypeFactory().constructType(type);
            Object object = objectMapper.readValue(body.in(), javaType);
            return javaType.getRawClass().cast(object);
        } catch (JsonParseException e) {
            // Both Jackson exceptions are subclasses of IOException, so they must be caught before
            // it. All three end as ConversionException.
            throw new ConversionException(e);
        } catch (JsonMappingException e) {
            throw new ConversionException(e);
        } catch (IOException e) {
            throw new ConversionException(e);
        }
    }

    @Override
    public TypedOutput toBody(final Object object) {
        try {
            String json = objectMapper.writeValueAsString(object);
            // The bytes are UTF-8 to match MIME_TYPE. Every JVM supports UTF-8, so the encoding
            // catch is not reached.
            return new TypedByteArray(MIME_TYPE, json.getBytes("UTF-8"));
        } catch (JsonProcessingException e) {
            throw new AssertionError(e);
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }
}
