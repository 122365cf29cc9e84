/*
 * Checks the optional relative date window in a BI spec's query. The window cannot be combined
 * with a fixed comparison, must use a known unit with a count inside that unit's limit, and must
 * name a real spec field that no other filter already targets. An optional time zone must be UTC
 * or a known region-style zone id.
 */
package cn.bririro.datagov.integration.aiassistant;

import java.time.ZoneId;
import java.util.Map;

import tools.jackson.databind.JsonNode;

final class AiBiRelativeWindowPolicy {
    static void validate(JsonNode spec, boolean complete) {
        JsonNode query = spec.path("query");
        JsonNode w = query.path("relativeWindow");
        if (!w.isObject()) return;
        if (query.has("comparison")) invalid("相对日期与固定同比窗口不能同时启用");
        String field = w.path("field").asText(), unit = w.path("unit").asText();
        // Each limit covers about ten years: 3660 days, 520 weeks, 120 months, 40 quarters or 10
        // years.
        Map<String, Integer> limits = Map.of("DAY", 3660, "WEEK", 520, "MONTH", 120, "QUARTER", 40, "YEAR", 10);
        if (w.has("field") && !field.matches("[A-Za-z_][A-Za-z0-9_]{0,127}")) invalid("相对日期字段无效");
        // A blank field skips the binding check. Otherwise the field must match a name under
        // spec.fields once the spec is complete or defines any fields.
        if (complete || spec.has("fields")) {
            boolean found = false;
            for (JsonNode f : spec.path("fields")) if (field.equals(f.path("name").asText())) found = true;
            if (!field.isBlank() && !found) invalid("相对日期必须绑定当前字段");
        }
        if ((complete || w.has("unit")) && !limits.containsKey(unit)) invalid("相对日期单位无效");
        // The count must be an int from 1 up to the unit's limit. An unknown or missing unit falls
        // back to the day limit of 3660.
        if (w.has("count") && (!w.path("count").isIntegralNumber() || !w.path("count").canConvertToInt() || w.path("count").asInt() < 1 || w.path("count").asInt() > limits.getOrDefault(unit, 3660)))
            invalid("相对日期数量超出限制");
        if (w.has("timeZone")) {
            String zone = w.path("timeZone").asText();
            // Apart from the literal UTC, the zone must look like Region/City and be known to
            // ZoneId. That rules out "Z" and offsets such as "+08:00".
            if (!zone.equals("UTC") && (!zone.matches("[A-Za-z_]+(?:/[A-Za-z0-9_+-]+)+") || !ZoneId.getAvailableZoneIds().contains(zone)))
                invalid("请明确有效IANA时区，不使用浏览器或模型推测值");
        }
        for (JsonNode f : query.path("filters")) if (!field.isBlank() && field.equals(f.path("field").asText()))
            invalid("相对DATE已有业务筛选，请明确移除再配置");
    }
    private static void invalid(String message) {throw AiProviderDomainException.invalid(message);}
    private AiBiRelativeWindowPolicy() {}
}
