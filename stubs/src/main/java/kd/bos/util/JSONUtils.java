// Stand-in for the platform's kd.bos.util.JSONUtils: JSON to/from beans on Jackson (unknown properties ignored, java.time supported, enums as toString()).
package kd.bos.util;

import java.io.IOException;
import java.util.Collection;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

public class JSONUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
            .configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false)
            .configure(SerializationFeature.WRITE_ENUMS_USING_TO_STRING, true)
            .configure(DeserializationFeature.READ_ENUMS_USING_TO_STRING, true);

    public static String toString(Object obj) throws IOException {
        return MAPPER.writeValueAsString(obj);
    }

    public static <T> T cast(String json, Class<T> clazz) throws IOException {
        return cast(json, clazz, true);
    }

    public static <T> T cast(String json, Class<T> clazz, boolean ignoreUnknown) throws IOException {
        if (json == null || json.isEmpty()) {
            return null;
        }
        return MAPPER.readValue(json, clazz);
    }

    @SuppressWarnings("rawtypes")
    public static <T> T cast(String json, Class<? extends Collection> collectionClass, Class<?>... elementClasses) throws IOException {
        return cast(json, true, collectionClass, elementClasses);
    }

    @SuppressWarnings("rawtypes")
    public static <T> T cast(String json, boolean ignoreUnknown, Class<?> collectionClass, Class<?>... elementClasses) throws IOException {
        if (json == null || json.isEmpty()) {
            return null;
        }
        JavaType type = MAPPER.getTypeFactory().constructParametricType(collectionClass, elementClasses);
        return MAPPER.readValue(json, type);
    }
}
