/*
 * Runs a one-off connection test for a data source that has not been saved yet, using the create
 * command's fields and password. test normalizes the command through DataSourcePolicy and builds
 * an unsaved DataSourceView. For Hive it then calls the HiveProbe; for the other direct types it
 * opens a connection through the ConnectionProvider. In both cases it runs a one-row read-only
 * probe query. SQL failures are mapped by sqlFailure to status, connectivity, permission, an error
 * code and a user message. The password array is zeroed and the command closed once testing ends.
 */
package cn.bririro.datagov.integration.datasource;

import cn.bririro.datagov.integration.api.DataSourceRegistration;
import cn.bririro.datagov.integration.api.DataSourceView;
import cn.bririro.datagov.integration.api.NormalizedExternalStatus;
import cn.bririro.datagov.integration.api.datasource.DataSourceCreateCommand;
import cn.bririro.datagov.integration.api.datasource.DataSourceTransientConnectionTestView;
import cn.bririro.datagov.integration.m2.HiveJdbcRuntime;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import javax.net.ssl.SSLException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DataSourceTransientConnectionTester {
    /**
     * Types that can be tested without saving; any other normalized type gets
     * TRANSIENT_DRIVER_UNAVAILABLE and no connection is attempted.
     */
    private static final Set<String> DIRECT_TYPES = Set.of(
            "MYSQL", "POSTGRESQL", "MARIADB", "DORIS", "HIVE", "DAMENG", "SQLSERVER", "ORACLE", "KINGBASE");
    /**
     * Secret reference given to normalization and to the transient view in place of a stored
     * secret; the actual password travels separately as a char array.
     */
    private static final String TRANSIENT_REF = "file:///managed/data-source/transient?version=request";
    private final DataSourceAccessContext accessContext;
    private final ConnectionProvider connections;
    private final HiveProbe hiveProbe;

    @Autowired
    public DataSourceTransientConnectionTester(DataSourceAccessContext accessContext, HiveJdbcRuntime hiveRuntime) {
        // Wiring used by Spring: plain JDBC goes through DataSourceObjectConnection.connect, and
        // Hive goes through HiveJdbcRuntime.withConnection with a URL from hiveUrl and the
        // password copied into a String for that call.
        this(accessContext, DataSourceObjectConnection::connect,
                (source, password, timeoutMillis) -> hiveRuntime.withConnection(
                        hiveUrl(source), source.userName(), new String(password),
                        connection -> probe(connection, timeoutMillis, "SELECT 1")));
    }

    /**
     * Constructor whose Hive probe always throws IllegalStateException, which test reports as
     * HIVE_TRANSIENT_DRIVER_UNAVAILABLE.
     */
    DataSourceTransientConnectionTester(DataSourceAccessContext accessContext, ConnectionProvider connections) {
        this(accessContext, connections, (source, password, timeoutMillis) -> {
            throw new IllegalStateException("Hive isolated JDBC runtime is not available in this test");
        });
    }

    DataSourceTransientConnectionTester(DataSourceAccessContext accessContext, ConnectionProvider connections,
                                        HiveProbe hiveProbe) {
        this.accessContext = accessContext;
        this.connections = connections;
        this.hiveProbe = hiveProbe;
    }

    /**
     * The finally block zeroes the password and closes the command on every return or exception
     * after the password has been obtained, including the unsupported-type and Hive branches.
     */
    public DataSourceTransientConnectionTestView test(DataSourceCreateCommand command) {
        DataSourceAccessScope scope = accessContext.current();
        char[] password = DataSourcePolicy.requireCreatePassword(command);
        try {
            DataSourceRegistration normalized = DataSourcePolicy.normalizeCreate(command, scope, TRANSIENT_REF);
            if (!DIRECT_TYPES.contains(normalized.type())) {
                return result("UNKNOWN", "UNKNOWN", "UNKNOWN", "TRANSIENT_DRIVER_UNAVAILABLE",
                        "当前数据库类型尚未启用新增页即时测试，请保存后使用平台连接测试");
            }
            DataSourceView source = source(normalized);
            // Hive does not use the ConnectionProvider; an IllegalStateException from its probe
            // means the runtime is missing, while SQL errors share the same mapping as other
            // types.
            if ("HIVE".equals(normalized.type())) {
                try {
                    return hiveProbe.test(source, password, timeoutMillis(normalized));
                } catch (SQLException exception) {
                    return sqlFailure(exception);
                } catch (IllegalStateException exception) {
                    return result("UNKNOWN", "UNKNOWN", "UNKNOWN",
                            "HIVE_TRANSIENT_DRIVER_UNAVAILABLE", "Hive 连接驱动暂不可用，请联系管理员检查运行环境");
                }
            }
            try (Connection connection = connections.open(source, password)) {
                // DAMENG and ORACLE need a FROM DUAL clause for a constant select; other direct
                // types accept a bare SELECT 1.
                String sql = Set.of("DAMENG", "ORACLE").contains(normalized.type()) ? "SELECT 1 FROM DUAL" : "SELECT 1";
                return probe(connection, timeoutMillis(normalized), sql);
            } catch (SQLException exception) {
                return sqlFailure(exception);
            }
        } finally {
            Arrays.fill(password, '\0');
            command.close();
        }
    }

    /**
     * Network timeout and read-only mode are best effort and their failures are ignored. The query
     * timeout is whole seconds with a floor of 1, so 1500 ms becomes 1 s and 5000 ms becomes 5 s.
     * SQLExceptions from creating or running the statement propagate to the caller for sqlFailure.
     */
    private static DataSourceTransientConnectionTestView probe(
            Connection connection, int timeoutMillis, String sql) throws SQLException {
        try {
            // Runnable::run makes the driver run its timeout action on the calling thread rather
            // than on a separate executor.
            connection.setNetworkTimeout(Runnable::run, timeoutMillis);
        } catch (SQLException | UnsupportedOperationException ignored) {
        }
        try {
            connection.setReadOnly(true);
        } catch (SQLException ignored) {
        }
        try (Statement statement = connection.createStatement()) {
            statement.setQueryTimeout(Math.max(1, timeoutMillis / 1000));
            statement.setMaxRows(1);
            try (ResultSet rows = statement.executeQuery(sql)) {
                // An empty result still proves the connection opened, so connectivity is VERIFIED
                // while status and permission stay UNKNOWN.
                if (!rows.next()) {
                    return result("UNKNOWN", "VERIFIED", "UNKNOWN", "CONNECTION_TEST_EMPTY",
                            "连接已建立，但只读探测未返回可确认结果");
                }
            }
        }
        return result("SUCCEEDED", "VERIFIED", "VERIFIED", null, "连接测试成功，数据源尚未保存");
    }

    private static String hiveUrl(DataSourceView source) {
        String url = "jdbc:hive2://" + source.host() + ":" + source.port() + "/" + source.databaseName();
        return "true".equalsIgnoreCase(source.connectionParameters().getOrDefault("useSsl", "false"))
                ? url + ";ssl=true"
                : url;
    }

    private static DataSourceView source(DataSourceRegistration value) {
        // Id and version 0 and null for fields that only exist after saving; status is UNKNOWN
        // because no check has run.
        return new DataSourceView(0L, value.name(), value.type(), value.host(), value.port(), value.databaseName(),
                value.userName(), TRANSIENT_REF, NormalizedExternalStatus.UNKNOWN, value.batchOwner(),
                value.orgScopeId(), null, value.dataDomainCode(), value.connectorType(),
                value.authType(), value.connectionParameters(), 0L, null, null, null, null, null, null, null);
    }

    /**
     * Checks run in a fixed order: TLS-unsupported message text, then an SSLException anywhere in
     * the cause chain, then authentication, permission, timeout, unreachable, and finally a
     * generic unknown. An earlier match wins, so an error whose message mentions both ssl and not
     * support is reported as TLS even if its SQLState is 28.
     */
    private static DataSourceTransientConnectionTestView sqlFailure(SQLException exception) {
        String state = exception.getSQLState() == null ? "" : exception.getSQLState();
        int code = exception.getErrorCode();
        String driverMessage = Objects.toString(exception.getMessage(), "").toLowerCase(Locale.ROOT);
        if ((driverMessage.contains("ssl") || driverMessage.contains("tls"))
                && (driverMessage.contains("does not support")
                || driverMessage.contains("not support") || driverMessage.contains("不支持"))) {
            return result("FAILED", "VERIFIED", "UNKNOWN", "SOURCE_TLS_UNSUPPORTED",
                    "数据库服务未启用所需的 TLS 加密，请检查服务端配置");
        }
        // Walks the cause chain and stops when a cause reports itself as its own cause, so a
        // self-referencing exception cannot loop forever.
        for (Throwable cause = exception; cause != null; cause = cause.getCause()) {
            if (cause instanceof SSLException) {
                return result("FAILED", "VERIFIED", "UNKNOWN", "SOURCE_TLS_FAILED",
                        "数据库 TLS 握手或证书验证失败，请检查证书及连接配置");
            }
            if (cause.getCause() == cause) {
                break;
            }
        }
        // SQLState class 28 or one of the listed vendor codes counts as rejected credentials: the
        // server was reached, so connectivity is VERIFIED but permission FAILED.
        if (state.startsWith("28") || Set.of(1045, 1017, 18456).contains(code)) {
            return result("FAILED", "VERIFIED", "FAILED", "SOURCE_AUTH_REJECTED",
                    "数据库账号或密码未通过验证");
        }
        if ("42501".equals(state) || Set.of(1044, 1142, 1143).contains(code)) {
            return result("FAILED", "VERIFIED", "FAILED", "SOURCE_FORBIDDEN",
                    "数据库账号缺少只读探测权限");
        }
        // Timeouts and SQLState class 08 leave every field UNKNOWN because the server's
        // reachability was not established.
        if (exception instanceof SQLTimeoutException || state.startsWith("HYT")) {
            return result("UNKNOWN", "UNKNOWN", "UNKNOWN", "CONNECTION_TIMEOUT",
                    "连接超时，请检查主机、端口和网络策略");
        }
        if (state.startsWith("08")) {
            return result("UNKNOWN", "UNKNOWN", "UNKNOWN", "CONNECTION_UNREACHABLE",
                    "目标数据库当前不可达，请检查主机、端口和服务状态");
        }
        return result("UNKNOWN", "UNKNOWN", "UNKNOWN", "CONNECTION_TEST_UNKNOWN",
                "连接结果暂时无法确认，请检查网络、凭据和读取权限");
    }

    /**
     * connectTimeoutMs is clamped to 1000..30000 with 5000 as the default: "60000" gives 30000,
     * "200" gives 1000, and "abc" or any other runtime failure reading it gives 5000.
     */
    private static int timeoutMillis(DataSourceRegistration value) {
        try {
            return Math.max(1000, Math.min(30000,
                    Integer.parseInt(value.connectionParameters().getOrDefault("connectTimeoutMs", "5000"))));
        } catch (RuntimeException exception) {
            return 5000;
        }
    }

    private static DataSourceTransientConnectionTestView result(
            String status, String connectivity, String permission, String errorCode, String message) {
        // Timestamp comes from LocalDateTime.now in the JVM's default time zone.
        return new DataSourceTransientConnectionTestView(status, connectivity, permission,
                errorCode, message, LocalDateTime.now());
    }

    @FunctionalInterface
    interface ConnectionProvider {
        Connection open(DataSourceView source, char[] password) throws SQLException;
    }

    @FunctionalInterface
    interface HiveProbe {
        DataSourceTransientConnectionTestView test(DataSourceView source, char[] password, int timeoutMillis)
                throws SQLException;
    }
}
