/*
 * Validates profiling targets and builds every SQL and JDBC string used for profiling. Each query
 * builder first re-validates the whole target, and per-column queries also require the column to
 * be one of the selected columns. Names pass the identifier pattern and are then backtick-quoted,
 * so no caller text enters SQL unchecked. Any rule failure throws IllegalArgumentException with a
 * fixed code.
 */
package cn.bririro.datagov.integration.dataprofile;

import cn.bririro.datagov.governance.api.dataprofile.DataProfileAdapterService;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
class DataProfileSqlPolicy {
    /**
     * A letter or underscore followed by up to 127 word characters, so 128 characters at most;
     * dots, spaces and backticks are rejected.
     */
    private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_]{0,127}");

    DataProfileAdapterService.Target validate(DataProfileAdapterService.Target target) {
        // A target must have between 1 and 20 columns.
        if (target == null || target.columns() == null || target.columns().isEmpty() || target.columns().size() > 20) {
            throw new IllegalArgumentException("PROFILE_COLUMN_LIMIT");
        }
        identifier(target.catalog()); identifier(target.schema()); identifier(target.table());
        Set<String> unique = new HashSet<>();
        for (String column : target.columns()) {
            identifier(column);
            // Duplicates are found case-insensitively, so "Id" and "id" are rejected together.
            if (!unique.add(column.toLowerCase(Locale.ROOT))) throw new IllegalArgumentException("PROFILE_COLUMN_DUPLICATE");
        }
        // Rebuilt from the checked parts, so callers use a target that has passed validation.
        return new DataProfileAdapterService.Target(target.catalog(), target.schema(), target.table(), target.columns());
    }

    String metadata(DataProfileAdapterService.Target target) {
        var t = validate(target);
        // WHERE 1=0 returns no rows and exposes only the column metadata.
        return "SELECT " + columns(t.columns()) + " FROM " + table(t) + " WHERE 1=0";
    }
    String rowCount(DataProfileAdapterService.Target target) {
        return "SELECT COUNT(*) FROM " + table(validate(target));
    }
    String aggregate(DataProfileAdapterService.Target target, String column, boolean numeric) {
        var t = validate(target); requireSelected(t, column); String q = quote(column);
        // The null count uses SUM over a CASE expression. Non-numeric columns get NULL in place of
        // AVG and STDDEV_POP, so the result always has six columns.
        return "SELECT SUM(CASE WHEN " + q + " IS NULL THEN 1 ELSE 0 END), COUNT(DISTINCT " + q + "), MIN(" + q + "), MAX(" + q + "), "
                + (numeric ? "AVG(" + q + "), STDDEV_POP(" + q + ")" : "NULL, NULL") + " FROM " + table(t);
    }
    String topValues(DataProfileAdapterService.Target target, String column) {
        var t = validate(target); requireSelected(t, column); String q = quote(column);
        // Ordering ties by value makes the top ten deterministic.
        return "SELECT " + q + ", COUNT(*) AS profile_count FROM " + table(t) + " WHERE " + q + " IS NOT NULL GROUP BY "
                + q + " ORDER BY profile_count DESC, " + q + " ASC LIMIT 10";
    }
    String sample(DataProfileAdapterService.Target target, String column) {
        var t = validate(target); requireSelected(t, column);
        // No ORDER BY is applied, so which 1000 rows come back depends on the engine; this matches
        // the 1000-value limit in the numeric distribution.
        return "SELECT " + quote(column) + " FROM " + table(t) + " LIMIT 1000";
    }
    String jdbcUrl(String engine, String host, int port, String database, boolean tls) {
        // The host must be letters, digits, dots or hyphens, 1 to 253 characters, not starting or
        // ending with a dot or hyphen. The port must be 1 to 65535.
        if (host == null || !host.matches("[A-Za-z0-9](?:[A-Za-z0-9.-]{0,251}[A-Za-z0-9])?") || port < 1 || port > 65535) throw new IllegalArgumentException("PROFILE_SOURCE_ENDPOINT_INVALID");
        identifier(database);
        if ("HIVE".equals(engine)) {
            return "jdbc:hive2://" + host + ':' + port + '/' + database + (tls ? ";ssl=true" : "");
        }
        if ("DORIS".equals(engine)) {
            // Doris is reached through the MySQL JDBC scheme, with fixed connect and socket
            // timeouts in milliseconds and UTC server time.
            return "jdbc:mysql://" + host + ':' + port + '/' + database + "?useUnicode=true&characterEncoding=utf8&useSSL=" + tls
                    + "&connectTimeout=5000&socketTimeout=8000&serverTimezone=UTC&readOnlyPropagatesToServer=false";
        }
        throw new IllegalArgumentException("PROFILE_SOURCE_TYPE_REJECTED");
    }
    private static void requireSelected(DataProfileAdapterService.Target target, String column) {
        if (!target.columns().contains(column)) throw new IllegalArgumentException("PROFILE_COLUMN_NOT_SELECTED");
    }
    private static String columns(List<String> values) { return values.stream().map(DataProfileSqlPolicy::quote).collect(Collectors.joining(", ")); }
    private static String table(DataProfileAdapterService.Target target) { return quote(target.catalog()) + '.' + quote(target.schema()) + '.' + quote(target.table()); }
    /**
     * identifier runs again here, so no builder can quote an unchecked name.
     */
    private static String quote(String value) { identifier(value); return '`' + value + '`'; }
    private static void identifier(String value) { if (value == null || !IDENTIFIER.matcher(value).matches()) throw new IllegalArgumentException("PROFILE_IDENTIFIER_INVALID"); }
}
