/*
 * Converts objects to JSON text and back through one shared Jackson ObjectMapper. Jackson's
 * checked processing errors are rethrown as unchecked IllegalArgumentException, so callers need no
 * try block.
 */
package de.is2.upad.comhelper;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JsonHelper {

    /**
     * Unknown properties are ignored on read, so JSON with extra fields still maps onto a class
     * that lacks them.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static String toString(Object object) {
        try {
            return MAPPER.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Returns Object, so callers cast the result to the type they passed.
     */
    public static Object fromString(String json, Class<?> type) {
        try {
            return MAPPER.readValue(json, type);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
