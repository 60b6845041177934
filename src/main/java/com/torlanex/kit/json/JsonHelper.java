package com.torlanex.kit.json;

import androidx.annotation.Nullable;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JSON reading and writing of model objects with one shared Jackson mapper. Fields of any
 * visibility are bound, unknown properties are skipped and nulls are not written. Failures are
 * logged and give null.
 */
public final class JsonHelper {

    private static final Logger LOG = LoggerFactory.getLogger(JsonHelper.class);

    private static final ObjectMapper MAPPER = new ObjectMapper();

    static {
        MAPPER.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        MAPPER.setVisibility(JsonMethod.FIELD, JsonAutoDetect.Visibility.ANY);
        MAPPER.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
    }

    private JsonHelper() {
    }

    /**
     * @return the object read from the JSON text, or null when the text is null or cannot be read
     * as that type
     */
    @Nullable
    public static <T> T fromJson(@Nullable String json, Class<T> type) {
        if (json == null) {
            return null;
        }
        try {
            return MAPPER.readValue(json, type);
        } catch (Exception e) {
            LOG.warn("Cannot read {} from JSON", type.getName(), e);
            return null;
        }
    }

    /**
     * @return the JSON text of the object, or null when it cannot be written
     */
    @Nullable
    public static String toJson(Object object) {
        try {
            return MAPPER.writeValueAsString(object);
        } catch (Exception e) {
            LOG.warn("Cannot write {} as JSON", object == null ? null : object.getClass().getName(), e);
            return null;
        }
    }
}
