/*
 * Wraps one shared Jackson ObjectMapper for writing values and for parsing objects, turning
 * Jackson failures into JsonException. Objects are read into a LinkedHashMap, so key order
 * survives a parse followed by a write.
 */
package de.dn.jsd.api.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * JSON for the wire protocol and the plugin manifests: objects are ordered maps, arrays are lists,
 * numbers are {@link Number}s.
 */
public final class Json {

    /**
     * Trailing tokens make parsing fail, so text such as {} {} is rejected instead of only the
     * first object being read.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);

    private Json() {
    }

    /** Writes maps (in their key order), lists, strings, numbers, booleans and null. */
    public static String write(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            // Wraps Jackson's checked exception so that callers get an unchecked JsdException.
            throw new JsonException("Could not write JSON", e);
        }
    }

    /**
     * Parses a JSON object.
     *
     * @throws JsonException when the text is malformed or not an object
     */
    public static Map<String, Object> parseObject(String text) {
        Map<String, Object> parsed;
        try {
            // Text that is valid JSON but not an object, such as [1], fails here with a mapping
            // error and is reported as malformed.
            parsed = MAPPER.readValue(text, new TypeReference<LinkedHashMap<String, Object>>() { });
        } catch (JsonProcessingException | IllegalArgumentException e) {
            throw new JsonException("Malformed JSON object: " + e.getMessage(), e);
        }
        // The literal null parses to a null map, which is refused here.
        if (parsed == null) {
            throw new JsonException("Not a JSON object", null);
        }
        return parsed;
    }
}
