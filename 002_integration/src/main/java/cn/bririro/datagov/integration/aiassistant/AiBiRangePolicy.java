/*
 * Checks every spec filter that uses a DATE_RANGE or NUMBER_RANGE control. Such a filter needs the
 * BETWEEN operator and no discrete allowed values. If it has defaults, they must be a two-element
 * array holding a lower and an upper bound of the right type, in order.
 */
package cn.bririro.datagov.integration.aiassistant;

import java.math.BigDecimal;
import java.time.LocalDate;

import tools.jackson.databind.JsonNode;

final class AiBiRangePolicy {
    static void validate(JsonNode spec, boolean complete) {
        for (JsonNode field : spec.path("filters")) {
            String control = field.path("control").asText(), operator = field.path("operator").asText();
            boolean range = control.equals("DATE_RANGE") || control.equals("NUMBER_RANGE");
            // Range control and BETWEEN must go together both ways. While the spec is partial,
            // this is checked only once both control and operator are set.
            if ((complete || !control.isBlank() && !operator.isBlank()) && range != operator.equals("BETWEEN"))
                invalid("区间控件必须配合区间条件");
            if (!range) continue;
            if (field.path("allowedValues").size() > 0) invalid("区间参数不能配置离散允许值");
            JsonNode values = field.path("defaultValues");
            // A required range with no default bounds is rejected only when the spec is complete.
            if (complete && field.path("required").asBoolean(false) && values.isEmpty()) invalid("必填区间参数需配置默认上下界");
            // Missing, null or empty defaults are allowed and skip the bound checks.
            if (values.isMissingNode() || values.isNull() || values.isContainer() && values.isEmpty()) continue;
            if (!values.isArray() || values.size() != 2) invalid("区间需同时包含下界与上界");
            try {
                String lower = values.get(0).asText(), upper = values.get(1).asText();
                if (control.equals("DATE_RANGE")) {
                    for (String value : new String[]{lower, upper}) {
                        if (!value.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}") || value.startsWith("0000")) throw new IllegalArgumentException();
                        LocalDate.parse(value);
                    }
                    // Both strings have the fixed yyyy-MM-dd width, so comparing the text orders
                    // them like dates. Equal bounds are allowed.
                    if (lower.compareTo(upper) > 0) throw new IllegalArgumentException();
                } else {
                    // The pattern allows an optional minus sign and fraction but no leading zeros
                    // or exponent: "-0.5" passes, while "01" and "1e3" fail.
                    for (String value : new String[]{lower, upper}) if (!value.matches("-?(?:0|[1-9][0-9]*)(?:\\.[0-9]+)?")) throw new IllegalArgumentException();
                    // BigDecimal comparison ignores scale, so "1.0" and "1" count as equal and are
                    // accepted.
                    if (new BigDecimal(lower).compareTo(new BigDecimal(upper)) > 0) throw new IllegalArgumentException();
                }
            } catch (RuntimeException error) {invalid("区间上下界必须类型正确且顺序有效");}
        }
    }
    private static void invalid(String message) {throw AiProviderDomainException.invalid(message);}
    private AiBiRangePolicy() {}
}
