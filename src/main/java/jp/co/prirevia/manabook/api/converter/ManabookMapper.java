package jp.co.prirevia.manabook.api.converter;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.DefaultSerializerProvider;

import java.io.IOException;

/**
 * Replaces NULL values from the server with an empty string.
 */
public class ManabookMapper extends ObjectMapper {
    /**
     * Shared by the String deserializer's null value and by the null serializer.
     */
    static final String EMPTY_STRING = "";

    /**
     * Replaces NULL values from the server with an empty string.
     */
    public static class ManabookStringDeserializer extends JsonDeserializer<String> {
        @Override
        public String deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
            // Scalars are taken as their text, so the JSON number 12 reads as "12".
            return jp.getText();
        }

        @Override
        public String getNullValue() {
            // Jackson uses this for a JSON null, so "name": null reads as an empty String.
            return EMPTY_STRING;
        }
    }

    /**
     * Writes null values as an empty string.
     */
    public static class ManabookNullSerializer extends JsonSerializer<Object> {

        @Override
        public void serialize(Object value, JsonGenerator gen, SerializerProvider serializers) throws IOException, JsonProcessingException {
            // Every null that is still written comes out as "". For example, a null list element
            // becomes "" in the array.
            gen.writeString(EMPTY_STRING);
        }
    }

    /**
     * Registers the null value {@linkplain ManabookNullSerializer} and a String {@linkplain ManabookStringDeserializer} with the mapper.
     * Serialization is set to {@linkplain JsonInclude.Include#NON_NULL} and null values
     * in {@linkplain java.util.Map Maps} are not written at all.
     */
    public ManabookMapper() {
        // The null serializer is set on a fresh provider, which then replaces the mapper's own.
        DefaultSerializerProvider sp = new DefaultSerializerProvider.Impl();
        sp.setNullValueSerializer(new ManabookNullSerializer());
        setSerializerProvider(sp);

        SimpleModule module = new SimpleModule(
                "ManabookModule",
                new Version(1, 0, 0, null, "jp.co.prirevia.manabook.api", "manabook-sdk")
        );
        module.addDeserializer(String.class, new ManabookStringDeserializer());
        registerModule(module);

        // NON_NULL drops null bean properties entirely, so the null serializer only sees nulls
        // that are still written, such as list elements.
        setSerializationInclusion(JsonInclude.Include.NON_NULL);
        // Map entries with a null value are left out instead of being written as "".
        configure(SerializationFeature.WRITE_NULL_MAP_VALUES, false);
    }
}
