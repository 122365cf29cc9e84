/*
 * Checks the optional year-over-year comparison block in a BI spec's query and throws an
 * invalid-request domain error on the first rule it breaks. When complete is false, the spec is
 * still partial, so several checks run only on the parts already filled in. Endpoint dates go
 * through date(), and for a known unit they go through periodStart(). Output aliases are then
 * checked against the measures, field names and dimensions that already exist, so that derived
 * names never clash.
 */
package cn.bririro.datagov.integration.aiassistant;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import tools.jackson.databind.JsonNode;

final class AiBiPeriodComparisonPolicy {
    static void validate(JsonNode spec, boolean complete) {
        JsonNode query = spec.path("query");
        JsonNode c = query.path("comparison");
        // If there is no comparison object, there is nothing to check, so any other shape ends the
        // method here.
        if (!c.isObject()) return;
        JsonNode bucket = query.path("timeBucket");
        String field = bucket.path("field").asText(), unit = bucket.path("unit").asText();
        if (query.path("pivotTotals").asBoolean(false) || query.has("categoryRemainder"))
            invalid("同比不能与透视汇总或其他分类混用");
        // A blank unit passes only while the spec is partial. A complete spec must name one of the
        // five period units.
        if ((complete || !unit.isBlank()) && !Set.of("MONTH", "QUARTER", "YEAR", "FISCAL_QUARTER", "FISCAL_YEAR").contains(unit))
            invalid("同比仅使用完整月、季度、年度或明确财政周期");
        // A filter on the same field as the time bucket is rejected, because it would overlap the
        // comparison window.
        for (JsonNode f : query.path("filters")) if (!field.isBlank() && field.equals(f.path("field").asText()))
            invalid("比较日期已有业务筛选，需明确改用同比窗口");
        LocalDate start = c.has("startDate") ? date(c.path("startDate").asText()) : null;
        LocalDate end = c.has("endDateExclusive") ? date(c.path("endDateExclusive").asText()) : null;
        if (start != null && start.getYear() < 2) invalid("同比开始年份至少为2");
        // ChronoUnit.MONTHS counts whole months only. From 2020-01-01 to 2030-01-01 is 120 months
        // and passes, while an end of 2030-02-01 gives 121 and fails. Equal endpoints fail the
        // ordering test.
        if (start != null && end != null && (start.compareTo(end) >= 0 || ChronoUnit.MONTHS.between(start, end) > 120))
            invalid("同比窗口须有序且最多120个月");
        // Fiscal units are checked only once fiscalStartMonth is an integer. Until then their
        // endpoints are left unchecked.
        if (!unit.isBlank() && (!unit.startsWith("FISCAL_") || bucket.path("fiscalStartMonth").isIntegralNumber()))
            for (LocalDate value : Arrays.asList(start, end)) if (value != null && !periodStart(value, unit, bucket.path("fiscalStartMonth").asInt()))
                invalid("同比端点必须为完整周期起点");
        HashSet<String> measures = new HashSet<>();
        for (JsonNode m : query.path("measures")) if (m.has("alias")) measures.add(m.path("alias").asText());
        // The used set starts with every measure alias, field name and dimension, so a derived
        // name may not reuse any of them.
        HashSet<String> used = new HashSet<>(measures);
        for (JsonNode f : spec.path("fields")) if (f.has("name")) used.add(f.path("name").asText());
        for (JsonNode d : query.path("dimensions")) used.add(d.asText());
        HashSet<String> compared = new HashSet<>();
        for (JsonNode output : c.path("outputs")) {
            String alias = output.path("measureAlias").asText();
            // && binds tighter than ||. A repeated alias always fails. An alias missing from the
            // measures fails only when the spec is complete or the query already lists measures.
            if (!alias.isBlank() && (!compared.add(alias) || (complete || query.has("measures")) && !measures.contains(alias))) invalid("同比度量必须引用已有聚合且不能重复");
            for (String slot : List.of("baselineAlias", "differenceAlias", "rateAlias")) if (output.has(slot)) {
                String name = output.path(slot).asText();
                // A name must be 1 to 128 characters long and start with a letter or underscore.
                // add returns false on a clash, so two slots with the same name also fail.
                if (!name.matches("[A-Za-z_][A-Za-z0-9_]{0,127}") || !used.add(name)) invalid("同比派生字段无效或重复");
            }
        }
    }
    /**
     * The regex requires a four-digit year and rejects year 0000. LocalDate.parse then rejects
     * impossible days such as 2023-02-30. invalid throws, so the null return is never reached.
     */
    private static LocalDate date(String value) {
        try {
            if (!value.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}") || value.startsWith("0000")) throw new IllegalArgumentException();
            return LocalDate.parse(value);
        } catch (RuntimeException error) {
            invalid("同比日期必须为有效DATE");
            return null;
        }
    }
    private static boolean periodStart(LocalDate value, String unit, int fiscal) {
        if (value.getDayOfMonth() != 1) return false;
        return switch (unit) {
            case "MONTH" -> true;
            case "QUARTER" -> (value.getMonthValue() - 1) % 3 == 0;
            case "YEAR" -> value.getMonthValue() == 1;
            // With fiscal 4, the quarter starts are April, July, October and January. For January,
            // floorMod(1-4, 3) is floorMod(-3, 3), which is 0, so it passes; February gives 1 and
            // fails.
            case "FISCAL_QUARTER" -> fiscal >= 1 && fiscal <= 12 && Math.floorMod(value.getMonthValue() - fiscal, 3) == 0;
            case "FISCAL_YEAR" -> value.getMonthValue() == fiscal;
            default -> false;
        };
    }
    private static void invalid(String message) {throw AiProviderDomainException.invalid(message);}
    private AiBiPeriodComparisonPolicy() {}
}
