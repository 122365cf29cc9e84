// Stand-in for the platform's JSON helper: static access to the application's Jackson 3 mapper.
package cn.bririro.common.json.utils;

import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.json.JsonMapper;

public final class JsonUtils {
    private static volatile JsonMapper mapper = JsonMapper.builder().findAndAddModules().build();

    private JsonUtils() {}

    /** Called once by the platform configuration with the application's own mapper. */
    public static void setObjectMapper(JsonMapper applicationMapper) { mapper = applicationMapper; }

    public static JsonMapper getObjectMapper() { return mapper; }

    public static String toJsonString(Object value) {
        return value == null ? null : mapper.writeValueAsString(value);
    }

    public static <T> T parseObject(String text, Class<T> type) {
        return text == null || text.isEmpty() ? null : mapper.readValue(text, type);
    }

    public static <T> T parseObject(String text, TypeReference<T> type) {
        return text == null || text.isEmpty() ? null : mapper.readValue(text, type);
    }
}
