/*
 * Lists one organization's data sources for a Dubbo caller, optionally narrowed to given ids and a
 * name keyword, and marks each as preview-eligible or not. `query` validates the arguments and
 * builds parameterized SQL with one placeholder per id. It fetches one row more than the limit to
 * detect overflow and returns a status code with the rows. Eligibility checks status, engine,
 * connector, auth type, host, port, database name, account and secret; a public overload applies
 * the same check to a DataSourceView.
 */
package cn.bririro.datagov.integration.datasource;

import cn.bririro.datagov.integration.api.DataSourceView;
import cn.bririro.datagov.integration.api.datasource.DataSourceDirectoryService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.dubbo.config.annotation.DubboService;
import org.springframework.jdbc.core.JdbcTemplate;

@DubboService(timeout = 3000, retries = 0)
public class DataSourceDirectoryDubboService implements DataSourceDirectoryService {
    private final JdbcTemplate jdbc;

    public DataSourceDirectoryDubboService(JdbcTemplate jdbc) { this.jdbc = jdbc; }

    @Override
    public Result query(long actorId, long orgId, List<Long> ids, String keyword,
                             int limit) {
        // Rules: limit from 1 to 200, at most 200 ids, each id positive and distinct, keyword at
        // most 128 characters. Any violation returns DENIED without querying. An empty id list
        // means no id filter.
        if (actorId <= 0 || orgId <= 0 || limit < 1 || limit > 200 || ids == null
                || ids.size() > 200 || ids.stream().anyMatch(id -> id == null || id <= 0)
                || new HashSet<>(ids).size() != ids.size()
                || keyword != null && keyword.length() > 128) return new Result("DENIED", List.of());
        StringBuilder sql = new StringBuilder("SELECT data_source_id, data_source_name, "
                + "source_type, source_status, version,\n"
                + "       connector_type, auth_type, host_name, port_no, database_name,"
                + " user_name, secret_ref\n"
                + "FROM dg_data_source WHERE org_scope_id=? AND del_flag='0'\n");
        List<Object> args = new ArrayList<>();
        args.add(orgId);
        // One placeholder per id, so three ids give IN (?,?,?).
        if (!ids.isEmpty()) {
            sql.append(" AND data_source_id IN (")
                    .append(String.join(",", Collections.nCopies(ids.size(), "?"))).append(")");
            args.addAll(ids);
        }
        // A blank keyword is ignored. Otherwise it is trimmed and wrapped in % for a substring
        // match on the name.
        if (keyword != null && !keyword.isBlank()) { sql.append(" AND data_source_name LIKE ?");
            args.add("%" + keyword.trim() + "%"); }
        // Fetches limit + 1 rows: with limit 50, a 51st row means TOO_MANY and no rows are
        // returned.
        sql.append(" ORDER BY data_source_name, data_source_id LIMIT ?"); args.add(limit + 1);
        // Any database RuntimeException is returned as UNAVAILABLE instead of thrown.
        try {
            List<Entry> rows = jdbc.query(sql.toString(), (rs, row) -> {
                // A source counts as configured when secret_ref is non-blank. Ineligible rows
                // carry the reason CONNECTION_TEST_REQUIRED.
                boolean configured = present(rs.getString("secret_ref"));
                boolean eligible = previewEligible(rs.getString("source_status"),
                        rs.getString("source_type"), rs.getString("connector_type"),
                        rs.getString("auth_type"), rs.getString("host_name"),
                        rs.getInt("port_no"), rs.getString("database_name"),
                        rs.getString("user_name"), configured);
                return new Entry(rs.getLong("data_source_id"),
                        rs.getString("data_source_name"), rs.getString("source_type"),
                        rs.getString("source_status"), configured,
                        eligible, eligible ? null : "CONNECTION_TEST_REQUIRED",
                        rs.getString("database_name"),
                        rs.getLong("version"));
            }, args.toArray());
            if (rows.size() > limit) return new Result("TOO_MANY", List.of());
            // When ids are given, each one must come back from this org and not be deleted; one
            // missing id denies the whole request rather than returning a partial list.
            if (!ids.isEmpty() && rows.size() != ids.size()) {
                return new Result("DENIED", List.of());
            }
            return new Result("AVAILABLE", rows);
        } catch (RuntimeException exception) { return new Result("UNAVAILABLE", List.of()); }
    }

    /**
     * A null status becomes a null name, which fails the SUCCEEDED check.
     */
    public static boolean previewEligible(DataSourceView source) {
        return source != null && previewEligible(source.status() == null ? null
                        : source.status().name(), source.type(), source.connectorType(),
                source.authType(), source.host(), source.port(), source.databaseName(),
                source.userName(), present(source.secretRef()));
    }

    private static boolean previewEligible(String status, String type, String connector,
                                           String auth, String address, int port,
                                           String database, String account, boolean configured) {
        // The engine is upper-cased before comparison. Oracle sources must first pass
        // DataSourceOracleProfile.validate with empty parameters, and any RuntimeException there
        // means not eligible.
        String engine = type == null ? "" : type.toUpperCase(Locale.ROOT);
        if ("ORACLE".equals(engine)) {
            try {
                DataSourceOracleProfile.validate(address, port, database, account, Map.of());
            } catch (RuntimeException invalid) {
                return false;
            }
        }
        // Status must equal SUCCEEDED exactly, while connector and auth compare
        // case-insensitively. The host allows letters, digits, dots and hyphens, up to 253
        // characters, with no "..". Oracle database names start with a letter and may contain dots
        // and hyphens; other engines allow a letter or underscore followed by word characters.
        // Both name forms are limited to 128 characters.
        return "SUCCEEDED".equals(status)
                && Set.of("MYSQL", "MARIADB", "POSTGRESQL", "SQLSERVER",
                        "ORACLE", "DAMENG", "KINGBASE", "DORIS", "HIVE")
                .contains(engine)
                && "JDBC".equalsIgnoreCase(connector) && "BASIC".equalsIgnoreCase(auth)
                && address != null && address.matches("[A-Za-z0-9.-]{1,253}")
                && !address.contains("..") && port >= 1 && port <= 65535
                && database != null && ("ORACLE".equals(engine)
                ? database.matches("[A-Za-z][A-Za-z0-9_.-]{0,127}")
                : database.matches("[A-Za-z_][A-Za-z0-9_]{0,127}"))
                && present(account) && configured;
    }

    private static boolean present(String value) { return value != null && !value.isBlank(); }
}
