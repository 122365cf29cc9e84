/*
 * Validates a submitted metric formula and turns it into a size-capped JSON plan with its SHA-256,
 * then later parses that JSON back and builds parameterized SQL from it. prepare and compile both
 * run the same validate step, so a plan that passed at submission is checked again when it is read
 * back. compile produces a total query and, only when dimension nodes exist, a grouped slice
 * query; both share one FROM/WHERE tail and one bind-parameter list. Table and column names reach
 * SQL only through quote, which enforces the identifier pattern. Every rejection is a PlanRejected
 * carrying a short code.
 */
package cn.bririro.datagov.integration.metriccalculation;

import cn.bririro.datagov.integration.api.metriccalculation.MetricCalculationIntegrationService;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import tools.jackson.databind.json.JsonMapper;

final class MetricCalculationAggregatePlan {
    /**
     * Applied to the UTF-8 byte length of the JSON, both after serialization in prepare and before
     * parsing in compile.
     */
    static final int MAX_PLAN_BYTES = 64 * 1024;
    /**
     * Only the form internal.<database>.<table> is accepted; groups 1 and 2 become the database
     * and table names, e.g. "internal.sales.orders" gives sales and orders.
     */
    private static final Pattern SOURCE = Pattern.compile("internal\\.([A-Za-z_][A-Za-z0-9_]{0,127})\\.([A-Za-z_][A-Za-z0-9_]{0,127})");
    private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_]{0,127}");
    private static final JsonMapper JSON = JsonMapper.builder().findAndAddModules().build();
    private static final Set<String> AGGREGATES = Set.of("COUNT","COUNT_DISTINCT","SUM","AVG","MIN","MAX");
    private static final Set<String> FILTERS = Set.of("EQ","NE","GT","GTE","LT","LTE","IN","NOT_IN","IS_NULL","IS_NOT_NULL");

    private MetricCalculationAggregatePlan() {}

    static Prepared prepare(MetricCalculationIntegrationService.SubmitCommand command) {
        // Exactly one non-null source is allowed; zero or several sources are rejected.
        if (command == null || command.sources() == null || command.sources().size() != 1 || command.sources().getFirst() == null) {
            throw rejected("METRIC_PLAN_SOURCE_INVALID");
        }
        StoredPlan stored = new StoredPlan(command.sources().getFirst().reference(), List.copyOf(command.formulaNodes()), command.limits());
        validate(stored);
        String json = json(stored);
        // Measured on the serialized text, so the limit covers the exact bytes that are hashed and
        // returned.
        if (json.getBytes(StandardCharsets.UTF_8).length > MAX_PLAN_BYTES) {
            throw rejected("METRIC_PLAN_BYTES_EXCEEDED");
        }
        return new Prepared(json, sha256(json));
    }

    static Compiled compile(String json) {
        // Oversized or blank input is rejected before any parsing is attempted.
        if (json == null || json.isBlank() || json.getBytes(StandardCharsets.UTF_8).length > MAX_PLAN_BYTES) {
            throw rejected("METRIC_PLAN_INVALID");
        }
        StoredPlan plan;
        try {
            plan = fromJson(json, StoredPlan.class);
        } catch (RuntimeException exception) {
            throw rejected("METRIC_PLAN_INVALID");
        }
        validate(plan);
        Matcher source = SOURCE.matcher(plan.sourceReference());
        if (!source.matches()) {
            throw rejected("METRIC_PLAN_SOURCE_INVALID");
        }
        String database = source.group(1);
        String table = source.group(2);
        // validate has already required exactly one AGGREGATE node, so orElseThrow cannot fire
        // here.
        MetricCalculationIntegrationService.FormulaNode aggregate = plan.formulaNodes().stream()
                .filter(node -> "AGGREGATE".equals(node.nodeType()))
                .findFirst()
                .orElseThrow();
        // Dimension order in the node list becomes the column order and the GROUP BY order.
        List<String> dimensions = plan.formulaNodes().stream()
                .filter(node -> "DIMENSION".equals(node.nodeType()))
                .map(MetricCalculationIntegrationService.FormulaNode::fieldReference)
                .toList();
        List<MetricCalculationIntegrationService.FormulaNode> filters = plan.formulaNodes().stream()
                .filter(node -> "FILTER".equals(node.nodeType())).toList();
        // Filled by where in the same order as its ? placeholders; both queries reuse this list
        // because they share the same WHERE clause.
        List<Object> parameters = new ArrayList<>();
        String where = where(filters, parameters);
        String metric = aggregate(aggregate);
        String from = " FROM " + quote(database) + "." + quote(table) + where;
        // Example: SUM on amount, source internal.sales.orders, filter EQ status ["PAID"] gives
        // SELECT SUM(`amount`) AS metric_value, COUNT(*) AS observed_rows FROM `sales`.`orders`
        // WHERE `status` = ? with parameters ["PAID"].
        String total = "SELECT " + metric + " AS metric_value, COUNT(*) AS observed_rows" + from;
        // LIMIT is fixed at 101, one more than the largest allowed maximumDimensionSlices,
        // whatever the plan's own limit is.
        String slices = dimensions.isEmpty() ? null : "SELECT "
                + dimensions.stream().map(MetricCalculationAggregatePlan::quote).collect(Collectors.joining(", "))
                + ", " + metric + " AS metric_value, COUNT(*) AS observed_rows" + from
                + " GROUP BY " + dimensions.stream().map(MetricCalculationAggregatePlan::quote).collect(Collectors.joining(", "))
                + " LIMIT 101";
        return new Compiled(plan, total, slices, List.copyOf(parameters), dimensions);
    }

    /**
     * Limits must fall within 1..100 slices, 1..65536 result bytes and 1..30 seconds; the node
     * list must hold 3 to 200 nodes.
     */
    private static void validate(StoredPlan plan) {
        if (plan == null || plan.sourceReference() == null || !SOURCE.matcher(plan.sourceReference()).matches()
                || plan.formulaNodes() == null || plan.formulaNodes().size() < 3 || plan.formulaNodes().size() > 200
                || plan.limits() == null || plan.limits().maximumDimensionSlices() < 1
                || plan.limits().maximumDimensionSlices() > 100 || plan.limits().maximumResultBytes() < 1
                || plan.limits().maximumResultBytes() > 64 * 1024 || plan.limits().maximumDurationSeconds() < 1
                || plan.limits().maximumDurationSeconds() > 30) {
            throw rejected("METRIC_PLAN_INVALID");
        }
        int aggregateCount = 0;
        int dimensionCount = 0;
        int filterCount = 0;
        // Holds lower-cased field names; only a DIMENSION fails on a repeat, so a dimension after
        // an aggregate or filter on the same field is rejected, while an aggregate or filter after
        // a dimension on that field passes.
        Set<String> fields = new HashSet<>();
        for (MetricCalculationIntegrationService.FormulaNode node : plan.formulaNodes()) {
            if (node == null || node.nodeType() == null) {
                throw rejected("METRIC_PLAN_NODE_INVALID");
            }
            switch (node.nodeType()) {
                // Marker nodes must carry no field, no operator and a non-null empty value list.
                case "METRIC", "SEMANTIC_MODEL" -> requireMarker(node);
                case "AGGREGATE" -> {
                    aggregateCount++;
                    requireField(node.fieldReference());
                    // Operators match case-insensitively; values must be an empty list, and a null
                    // list fails because empty returns false for null.
                    if (!AGGREGATES.contains(normalized(node.operator())) || !empty(node.values())) {
                        throw rejected("METRIC_AGGREGATE_UNSUPPORTED");
                    }
                    fields.add(node.fieldReference().toLowerCase(Locale.ROOT));
                }
                case "DIMENSION" -> {
                    dimensionCount++;
                    requireField(node.fieldReference());
                    if (!empty(node.values()) || node.operator() != null) {
                        throw rejected("METRIC_DIMENSION_INVALID");
                    }
                    if (!fields.add(node.fieldReference().toLowerCase(Locale.ROOT))) {
                        throw rejected("METRIC_FIELD_DUPLICATE");
                    }
                }
                case "FILTER" -> {
                    filterCount++;
                    requireField(node.fieldReference());
                    requireFilter(node);
                    fields.add(node.fieldReference().toLowerCase(Locale.ROOT));
                }
                default -> throw rejected("METRIC_FORMULA_NODE_UNSUPPORTED");
            }
        }
        // A valid plan has exactly one aggregate and at most 20 dimensions and 20 filters,
        // whatever its marker nodes are.
        if (aggregateCount != 1 || dimensionCount > 20 || filterCount > 20) {
            throw rejected("METRIC_PLAN_SHAPE_INVALID");
        }
    }

    private static void requireMarker(MetricCalculationIntegrationService.FormulaNode node) {
        if (node.fieldReference() != null || node.operator() != null || !empty(node.values())) {
            throw rejected("METRIC_PLAN_MARKER_INVALID");
        }
    }

    private static void requireFilter(MetricCalculationIntegrationService.FormulaNode node) {
        String operator = normalized(node.operator());
        // Up to 50 values, each non-null, at most 512 chars and at most 1024 UTF-8 bytes; a null
        // operator normalizes to "" and fails the set check.
        if (!FILTERS.contains(operator) || node.values() == null || node.values().size() > 50
                || node.values().stream().anyMatch(value -> value == null || value.length() > 512
                || value.getBytes(StandardCharsets.UTF_8).length > 1024)) {
            throw rejected("METRIC_FILTER_INVALID");
        }
        int count = node.values().size();
        // Arity: IS_NULL and IS_NOT_NULL take no values, IN and NOT_IN at least one, every
        // comparison exactly one.
        if (Set.of("IS_NULL","IS_NOT_NULL").contains(operator) ? count != 0
                : Set.of("IN","NOT_IN").contains(operator) ? count < 1 : count != 1) {
            throw rejected("METRIC_FILTER_ARITY_INVALID");
        }
    }

    /**
     * Maps the normalized operator to its SQL function over the quoted field; the default branch
     * only runs for operators that validate would have rejected.
     */
    private static String aggregate(MetricCalculationIntegrationService.FormulaNode node) {
        String field = quote(node.fieldReference());
        return switch (normalized(node.operator())) {
            case "COUNT" -> "COUNT(" + field + ")";
            case "COUNT_DISTINCT" -> "COUNT(DISTINCT " + field + ")";
            case "SUM" -> "SUM(" + field + ")";
            case "AVG" -> "AVG(" + field + ")";
            case "MIN" -> "MIN(" + field + ")";
            case "MAX" -> "MAX(" + field + ")";
            default -> throw rejected("METRIC_AGGREGATE_UNSUPPORTED");
        };
    }

    /**
     * Returns "" with no filters, otherwise AND-joins one clause per filter; e.g. IN on region
     * with ["N","S"] gives `region` IN (?,?) and appends both values.
     */
    private static String where(List<MetricCalculationIntegrationService.FormulaNode> filters, List<Object> parameters) {
        if (filters.isEmpty()) {
            return "";
        }
        List<String> clauses = new ArrayList<>();
        for (MetricCalculationIntegrationService.FormulaNode filter : filters) {
            String field = quote(filter.fieldReference());
            String operator = normalized(filter.operator());
            switch (operator) {
                case "EQ", "NE", "GT", "GTE", "LT", "LTE" -> {
                    String sql = switch (operator) {
                        case "EQ" -> "="; case "NE" -> "<>"; case "GT" -> ">";
                        case "GTE" -> ">="; case "LT" -> "<"; default -> "<=";
                    };
                    clauses.add(field + " " + sql + " ?");
                    // requireFilter has ensured comparison filters hold exactly one value.
                    parameters.add(filter.values().getFirst());
                }
                case "IN", "NOT_IN" -> {
                    clauses.add(field + ("NOT_IN".equals(operator) ? " NOT IN (" : " IN (")
                            + filter.values().stream().map(value -> "?").collect(Collectors.joining(",")) + ")");
                    parameters.addAll(filter.values());
                }
                case "IS_NULL" -> clauses.add(field + " IS NULL");
                case "IS_NOT_NULL" -> clauses.add(field + " IS NOT NULL");
                default -> throw rejected("METRIC_FILTER_INVALID");
            }
        }
        return " WHERE " + String.join(" AND ", clauses);
    }

    static String sha256(String value) {
        try {
            // HexFormat.of() yields lowercase hex, so the result is 64 characters.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 unavailable", exception);
        }
    }

    static String json(Object value) {
        return JSON.writeValueAsString(value);
    }

    static <T> T fromJson(String value, Class<T> type) {
        return JSON.readValue(value, type);
    }

    /**
     * Wraps only names that match IDENTIFIER, and that pattern excludes backticks, so a name
     * cannot close the quoting.
     */
    private static String quote(String value) {
        requireField(value);
        return "`" + value + "`";
    }

    private static void requireField(String value) {
        if (value == null || !IDENTIFIER.matcher(value).matches()) {
            throw rejected("METRIC_FIELD_INVALID");
        }
    }

    /**
     * True only for a non-null empty list; null is treated as not empty.
     */
    private static boolean empty(List<String> values) {
        return values != null && values.isEmpty();
    }

    /**
     * Upper-cases with the root locale so matching does not depend on the default locale; null
     * becomes "", which is in no operator set.
     */
    private static String normalized(String value) {
        return value == null ? "" : value.toUpperCase(Locale.ROOT);
    }

    private static PlanRejected rejected(String code) {
        return new PlanRejected(code);
    }

    /**
     * The exact shape that is serialized in prepare and read back in compile.
     */
    record StoredPlan(String sourceReference,
                      List<MetricCalculationIntegrationService.FormulaNode> formulaNodes,
                      MetricCalculationIntegrationService.Limits limits) {}

    record Prepared(String json, String sha256) {}

    record Compiled(StoredPlan plan, String totalQuery, String sliceQuery,
                    List<Object> parameters, List<String> dimensions) {}

    /**
     * The code doubles as the exception message and is also available through code().
     */
    static final class PlanRejected extends RuntimeException {
        private final String code;

        PlanRejected(String code) {
            super(code);
            this.code = code;
        }

        String code() {
            return code;
        }
    }
}
