/*
 * Runs a compiled aggregate metric plan read-only against a registered data source over a
 * jdbc:mysql connection, and returns the summary together with its JSON form and SHA-256 hash.
 * execute checks the registry record and resolves its file-backed secret. It then runs the total
 * query and the optional slice query under one shared deadline, re-reads the record and rejects
 * the result if the record changed in between. SQL and runtime failures come out as
 * MetricExecutionRejected carrying a code string, and SQL errors are sorted by their SQLState
 * class.
 */
package cn.bririro.datagov.integration.metriccalculation;

import cn.bririro.datagov.integration.api.DataSourceView;
import cn.bririro.datagov.integration.api.NormalizedExternalStatus;
import cn.bririro.datagov.integration.api.metriccalculation.MetricCalculationIntegrationService;
import cn.bririro.datagov.integration.datasource.DataSourceAccessScope;
import cn.bririro.datagov.integration.datasource.DataSourceObjectConnection;
import cn.bririro.datagov.integration.m2.DataSourceRegistry;
import cn.bririro.datagov.integration.m2.M2IntegrationProperties;
import cn.bririro.datagov.integration.secret.ReadOnlyFileSecretResolver;
import cn.bririro.datagov.integration.secret.SecretMaterial;
import cn.bririro.datagov.integration.secret.SecretRef;
import cn.bririro.datagov.integration.secret.SecretResolveContext;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * Spring component that keeps no per-call state in fields, only the three collaborators below.
 */
@Component
final class JdbcMetricCalculationReadExecutor implements MetricCalculationReadExecutor {
    /**
     * Looked up twice per execute, before and after the read, to detect a source that changed
     * mid-run.
     */
    private final DataSourceRegistry registry;
    private final DataSourceObjectConnection bindings;
    /**
     * Supplies the secret root directory used by resolver.
     */
    private final M2IntegrationProperties properties;
    JdbcMetricCalculationReadExecutor(DataSourceRegistry registry, DataSourceObjectConnection bindings,
            M2IntegrationProperties properties) {
        this.registry = registry; this.bindings = bindings; this.properties = properties;
    }
    @Override
    public Execution execute(long actorId, long organizationId,
            MetricCalculationIntegrationService.PhysicalSourceVersion expected,
            MetricCalculationAggregatePlan.Compiled plan) {
        // The one deadline for both queries, in nanoseconds. For example, a 30 second limit gives
        // now + 30_000_000_000; the long literal makes the multiplication run in long arithmetic.
        long deadline = System.nanoTime() + plan.plan().limits().maximumDurationSeconds() * 1_000_000_000L;
        DataSourceAccessScope scope = new DataSourceAccessScope(actorId, organizationId);
        DataSourceView before = requireSource(registry.find(scope, expected.sourceId()), expected, plan);
        bindings.requireActive(before);
        // resolver accepts only references under the managed prefix. The context lists this
        // reference's fingerprint as the only allowed secret, and try-with-resources closes the
        // material afterwards.
        try (SecretMaterial material = resolver(before.secretRef()).resolve(new SecretRef(before.secretRef()),
                new SecretResolveContext(actorId, Set.of(new SecretRef(before.secretRef()).fingerprint())))) {
            // A separate copy is zeroed in the finally below, whatever the material does on close.
            char[] secret = material.copy();
            try {
                Execution execution = executeQueries(before, secret, plan, deadline);
                // The source must still be the same, active version after the read.
                DataSourceView after = requireSource(registry.find(scope, expected.sourceId()), expected, plan);
                bindings.requireActive(after);
                // same compares the connection-relevant fields; status, type and the other rules
                // were already enforced by requireSource on both reads.
                if (!same(before, after)) throw failed("METRIC_SOURCE_CHANGED");
                return execution;
            } finally { Arrays.fill(secret, '\0'); }
        } catch (MetricExecutionRejected rejected) { throw rejected; }
        catch (SQLTimeoutException timeout) { throw failed("METRIC_RESULT_TIMEOUT"); }
        catch (SQLException exception) {
            String state = exception.getSQLState();
            // SQLState class 42 is the standard syntax-error or access-rule-violation class; class
            // 22 is the data-exception class.
            if (state != null && state.startsWith("42")) throw failed("METRIC_RESULT_READ_REJECTED");
            if (state != null && state.startsWith("22")) throw failed("METRIC_RESULT_NON_NUMERIC");
            throw failed("METRIC_RESULT_UNAVAILABLE");
        } catch (RuntimeException ignored) { throw failed("METRIC_RESULT_UNAVAILABLE"); }
    }
    private Execution executeQueries(DataSourceView source, char[] secret,
            MetricCalculationAggregatePlan.Compiled plan, long deadline) throws SQLException {
        Properties info = new Properties();
        info.setProperty("user", source.userName());
        info.setProperty("password", new String(secret));
        info.setProperty("useUnicode", "true");
        info.setProperty("characterEncoding", "utf8");
        // A source counts as TLS only through the tls helper; in that case the server identity is
        // verified, otherwise encryption is switched off.
        info.setProperty("sslMode", tls(source) ? "VERIFY_IDENTITY" : "DISABLED");
        info.setProperty("connectTimeout", "5000");
        // The socket timeout matches the whole plan duration in milliseconds, e.g. 30 seconds
        // gives 30000.
        info.setProperty("socketTimeout", Integer.toString(plan.plan().limits().maximumDurationSeconds() * 1000));
        // These options refuse multi-statement strings and local file loading, and keep the
        // read-only flag on the client side.
        info.setProperty("allowMultiQueries", "false");
        info.setProperty("allowLoadLocalInfile", "false");
        info.setProperty("readOnlyPropagatesToServer", "false");
        info.setProperty("paranoid", "true");
        info.setProperty("serverTimezone", "UTC");
        // Host, port and database name were restricted by requireSource before being placed in the URL.
        String url = "jdbc:mysql://" + source.host() + ":" + source.port() + "/" + source.databaseName();
        try (Connection connection = DriverManager.getConnection(url, info)) {
            connection.setAutoCommit(true);
            connection.setReadOnly(true);
            // The total query runs first; the slice query then gets only what is left of the
            // shared deadline.
            Scalar total = scalar(connection, plan.totalQuery(), plan.parameters(), deadline);
            List<MetricCalculationIntegrationService.DimensionSlice> slices = plan.sliceQuery() == null ? List.of()
                    : slices(connection, plan, deadline);
            long serializedBytes = 0L;
            // The summary embeds its own serialized size, so repeat until the size no longer changes.
            for (int attempt = 0; attempt < 4; attempt++) {
                MetricCalculationIntegrationService.ResultSummary preview =
                        new MetricCalculationIntegrationService.ResultSummary(total.value(), total.rows(),
                                serializedBytes, false, slices);
                String json = MetricCalculationAggregatePlan.json(preview);
                long actualBytes = json.getBytes(StandardCharsets.UTF_8).length;
                if (actualBytes == serializedBytes) {
                    // Also rejects an empty serialization, which can only match on the first pass
                    // with size 0.
                    if (serializedBytes < 1 || serializedBytes > plan.plan().limits().maximumResultBytes()) {
                        throw failed("METRIC_RESULT_BYTES_EXCEEDED");
                    }
                    return new Execution(preview, json, MetricCalculationAggregatePlan.sha256(json));
                }
                serializedBytes = actualBytes;
            }
            // Reached when four passes found no size that reproduces itself.
            throw failed("METRIC_RESULT_BYTES_UNSTABLE");
        } finally {
            info.clear();
        }
    }
    /**
     * Expects one row with columns metric_value and observed_rows.
     */
    private static Scalar scalar(Connection connection, String sql, List<Object> parameters, long deadline)
            throws SQLException {
        try (PreparedStatement statement = statement(connection, sql, parameters, deadline, 1);
                ResultSet resultSet = statement.executeQuery()) {
            if (!resultSet.next()) throw failed("METRIC_RESULT_EMPTY");
            BigDecimal value = resultSet.getBigDecimal("metric_value");
            // SQL NULL is rejected, as is a value with more than 18 decimal places or 65
            // significant digits; 1.5 (scale 1, precision 2) passes.
            if (value == null || value.scale() > 18 || value.precision() > 65) throw failed("METRIC_RESULT_NON_NUMERIC");
            // JDBC getLong returns 0 for SQL NULL, so a null row count passes as 0.
            long rows = resultSet.getLong("observed_rows");
            if (rows < 0 || resultSet.next()) throw failed("METRIC_RESULT_INVALID");
            return new Scalar(value, rows);
        }
    }
    /**
     * Fetches up to maximum + 1 rows so that an overflow row can be seen. With a maximum of 100,
     * the 101st row finds 100 slices already stored and is rejected.
     */
    private static List<MetricCalculationIntegrationService.DimensionSlice> slices(Connection connection,
            MetricCalculationAggregatePlan.Compiled plan, long deadline) throws SQLException {
        int maximum = plan.plan().limits().maximumDimensionSlices();
        List<MetricCalculationIntegrationService.DimensionSlice> output = new ArrayList<>();
        try (PreparedStatement statement = statement(connection, plan.sliceQuery(), plan.parameters(), deadline,
                maximum + 1); ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                if (output.size() == maximum) throw failed("METRIC_RESULT_SLICE_LIMIT_EXCEEDED");
                List<MetricCalculationIntegrationService.DimensionValue> dimensions = new ArrayList<>();
                // The first N columns hold dimension values in plan.dimensions order, and column N
                // + 1 holds the metric.
                for (int index = 0; index < plan.dimensions().size(); index++) {
                    String value = resultSet.getString(index + 1);
                    // SQL NULL becomes a visible marker, so it is not rejected by the blank check.
                    if (value == null) value = "<NULL>";
                    // Caps each value at 512 chars and 1024 UTF-8 bytes; 400 three-byte characters
                    // are 1200 bytes and fail.
                    if (value.isBlank() || value.length() > 512 || value.getBytes(StandardCharsets.UTF_8).length > 1024)
                        throw failed("METRIC_RESULT_DIMENSION_INVALID");
                    dimensions.add(new MetricCalculationIntegrationService.DimensionValue(plan.dimensions().get(index),
                            value));
                }
                BigDecimal value = resultSet.getBigDecimal(plan.dimensions().size() + 1);
                if (value == null || value.scale() > 18 || value.precision() > 65)
                    throw failed("METRIC_RESULT_NON_NUMERIC");
                output.add(new MetricCalculationIntegrationService.DimensionSlice(List.copyOf(dimensions), value));
            }
        }
        return List.copyOf(output);
    }
    /**
     * Each statement gets only the time left before the deadline. If none is left, an
     * SQLTimeoutException is thrown, which execute maps to METRIC_RESULT_TIMEOUT.
     */
    private static PreparedStatement statement(Connection connection, String sql, List<Object> parameters,
            long deadline, int maximumRows) throws SQLException {
        long remaining = deadline - System.nanoTime();
        if (remaining <= 0) throw new SQLTimeoutException("metric deadline exceeded");
        PreparedStatement statement = connection.prepareStatement(sql,
                ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
        // Rounds up with a 1 second floor, e.g. 2.3 s left gives 3 and 0.2 s gives 1, because a
        // JDBC timeout of 0 means no limit.
        statement.setQueryTimeout(Math.max(1, (int) Math.ceil(remaining / 1_000_000_000d)));
        statement.setFetchSize(maximumRows);
        statement.setMaxRows(maximumRows);
        // Plan parameters are bound in order to the 1-based placeholders.
        for (int index = 0; index < parameters.size(); index++) statement.setObject(index + 1, parameters.get(index));
        return statement;
    }
    /**
     * Every rule sits in one condition, and any failure, including a null lookup, reports
     * METRIC_SOURCE_CHANGED. The checks cover the expected id and version, a positive org scope,
     * the succeeded status, fixed type, connector and auth strings, a recorded test and the
     * managed secret prefix. They also limit the host to letters, digits, dots and hyphens without
     * "..", keep the port in 1..65535 and keep URL delimiters and whitespace out of the database
     * name.
     */
    private static DataSourceView requireSource(DataSourceView source,
            MetricCalculationIntegrationService.PhysicalSourceVersion expected,
            MetricCalculationAggregatePlan.Compiled plan) {
        // Computed before the null check so that the condition can use it. For database sales the
        // prefix is internal.sales., which admits internal.sales.orders but not
        // internal.salesx.orders.
        String expectedPrefix = source == null ? null : "internal." + source.databaseName() + ".";
        if (source == null || source.id().longValue() != expected.sourceId()
                || source.version() != expected.sourceVersion()
                || source.orgScopeId() <= 0
                || source.status() != NormalizedExternalStatus.SUCCEEDED || !"DORIS".equals(source.type())
                || !"JDBC".equals(source.connectorType()) || !"BASIC".equals(source.authType())
                || source.lastTestId() == null || source.secretRef() == null
                || !source.secretRef().startsWith("file:///managed/data-source/") || source.host() == null
                || !source.host().matches("[A-Za-z0-9.-]{1,253}") || source.host().contains("..")
                || source.port() < 1 || source.port() > 65535 || expectedPrefix == null
                || source.databaseName() == null || !source.databaseName().matches("[^/?#&=%\\s]+")
                || !expected.reference().startsWith(expectedPrefix)
                || !expected.reference().equals(plan.plan().sourceReference())) {
            throw failed("METRIC_SOURCE_CHANGED");
        }
        return source;
    }
    /**
     * Builds a new resolver per call, rooted at the configured secret root.
     */
    private ReadOnlyFileSecretResolver resolver(String reference) {
        if (reference != null && reference.startsWith("file:///managed/data-source/"))
            return new ReadOnlyFileSecretResolver(Path.of(properties.getSecretRoot()));
        throw failed("METRIC_CREDENTIAL_UNAVAILABLE");
    }
    private static boolean same(DataSourceView left, DataSourceView right) {
        return Objects.equals(left.id(), right.id()) && left.version() == right.version()
                && Objects.equals(left.host(), right.host()) && left.port() == right.port()
                && Objects.equals(left.databaseName(), right.databaseName())
                && Objects.equals(left.userName(), right.userName())
                && Objects.equals(left.secretRef(), right.secretRef())
                && Objects.equals(left.lastTestId(), right.lastTestId());
    }
    /**
     * Case-sensitive, so only the exact string true under tls or useSsl enables TLS; TRUE does
     * not.
     */
    private static boolean tls(DataSourceView source) {
        return source.connectionParameters() != null && ("true".equals(source.connectionParameters().get("tls"))
                || "true".equals(source.connectionParameters().get("useSsl")));
    }
    /**
     * Total metric value and the observed row count reported by the query.
     */
    private record Scalar(BigDecimal value, long rows) {}
    /**
     * Returns rather than throws, so call sites write throw failed(...) and the compiler sees each
     * path end.
     */
    private static MetricExecutionRejected failed(String code) { return new MetricExecutionRejected(code); }
    /**
     * The exception message equals the code, which code() also returns.
     */
    static final class MetricExecutionRejected extends RuntimeException {
        private final String code;
        MetricExecutionRejected(String code) { super(code); this.code = code; }
        String code() { return code; }
    }
}
