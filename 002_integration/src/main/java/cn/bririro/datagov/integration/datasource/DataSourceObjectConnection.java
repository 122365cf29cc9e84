/*
 * Opens read-only JDBC access to a registered data source once it has one matching active secret
 * binding and an approved transport, then resolves its secret from a file root under the caller's
 * actor id. open builds a raw Connection through connectionSpec and connect. profileMetadata
 * reuses open for non-Hive types and switches to a Hive runtime for HIVE.
 * withProfileHiveCredential hands the bare credential to a callback. Each path copies the secret
 * into a char array and zeroes that copy in a finally block, while the resolved material is closed
 * by try-with-resources.
 */
package cn.bririro.datagov.integration.datasource;

import cn.bririro.datagov.integration.api.DataSourceView;
import cn.bririro.datagov.integration.m2.HiveJdbcRuntime;
import cn.bririro.datagov.integration.m2.M2IntegrationProperties;
import cn.bririro.datagov.integration.secret.ReadOnlyFileSecretResolver;
import cn.bririro.datagov.integration.secret.SecretMaterial;
import cn.bririro.datagov.integration.secret.SecretRef;
import cn.bririro.datagov.integration.secret.SecretResolveContext;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

@Component
public class DataSourceObjectConnection {
    private final JdbcTemplate jdbc;
    private final M2IntegrationProperties properties;
    private final DataSourceTransportPolicy transport;
    public DataSourceObjectConnection(JdbcTemplate jdbc, M2IntegrationProperties properties, DataSourceTransportPolicy transport) { this.jdbc=jdbc; this.properties=properties; this.transport=transport; }
    public Connection open(DataSourceView source, DataSourceAccessScope scope) throws SQLException {
        // Both checks run before any secret is read, so an unbound or disallowed source fails
        // without touching the secret store.
        requireActive(source); transport.requireApprovedDatabaseTransport(source.type(), source.connectionParameters());
        SecretRef ref = new SecretRef(source.secretRef());
        // The resolve context holds the actor id and a set with only this reference's fingerprint;
        // the material is closed after the inner finally has already wiped the copy.
        try (SecretMaterial material = new ReadOnlyFileSecretResolver(Path.of(properties.getSecretRoot())).resolve(ref, new SecretResolveContext(scope.actorId(), Set.of(ref.fingerprint())))) {
            char[] value = material.copy();
            // the copied secret is wiped once the connection attempt is done
            try { return connect(source, value); } finally { Arrays.fill(value, '\0'); }
        }
    }
    // exactly one active, non-deleted secret binding must exist for the data source
    public void requireActive(DataSourceView source) {
        Integer count = jdbc.queryForObject("SELECT COUNT(*) FROM dg_secret_binding WHERE owner_object_type='data-source' AND owner_object_id=? AND secret_ref=? AND binding_status='ACTIVE' AND del_flag='0'", Integer.class, source.id(), source.secretRef());
        // A null result or any count other than 1, so zero or duplicate bindings, makes the source
        // unavailable.
        if (count == null || count != 1) throw DataSourceObjectJdbc.unavailable();
    }
    <T> T withProfileHiveCredential(DataSourceView source, DataSourceAccessScope scope, Function<char[], T> action) {
        // The request is rejected before any lookup unless the source is HIVE, the scope exists
        // with a positive actor id, and the scope's org scope equals the source's.
        if (!"HIVE".equals(source.type()) || scope == null || scope.actorId() <= 0 || source.orgScopeId() != scope.orgScopeId()) throw DataSourceOperationException.forbidden();
        requireActive(source); transport.requireApprovedDatabaseTransport(source.type(), source.connectionParameters());
        SecretRef ref = new SecretRef(source.secretRef());
        try (SecretMaterial material = new ReadOnlyFileSecretResolver(Path.of(properties.getSecretRoot())).resolve(ref, new SecretResolveContext(scope.actorId(), Set.of(ref.fingerprint())))) {
            // The array given to action is zeroed as soon as it returns or throws, so the callback
            // must not keep a reference to it.
            char[] value = material.copy(); try { return action.apply(value); } finally { Arrays.fill(value, '\0'); }
        }
    }
    <T> T profileMetadata(DataSourceView source, DataSourceAccessScope scope, HiveJdbcRuntime hive, HiveJdbcRuntime.ConnectionWork<T> work) throws SQLException {
        if (!"HIVE".equals(source.type())) {
            try (Connection connection = open(source, scope)) {
                // Oracle sessions are made read-only through DataSourceOracleProfile, Doris
                // connections are left as opened, and every other type gets setReadOnly(true)
                // before work runs.
                if ("ORACLE".equals(source.type())) DataSourceOracleProfile.readOnly(connection); else if (!"DORIS".equals(source.type())) connection.setReadOnly(true);
                return work.apply(connection);
            }
        }
        // Hive cannot go through open, because connectionSpec has no HIVE branch and would throw
        // unavailable, so the binding and transport checks are repeated here.
        requireActive(source); transport.requireApprovedDatabaseTransport(source.type(), source.connectionParameters());
        SecretRef ref = new SecretRef(source.secretRef());
        try (SecretMaterial material = new ReadOnlyFileSecretResolver(Path.of(properties.getSecretRoot())).resolve(ref, new SecretResolveContext(scope.actorId(), Set.of(ref.fingerprint())))) {
            char[] value = material.copy();
            try {
                String url = "jdbc:hive2://" + source.host() + ":" + source.port() + "/" + source.databaseName() + ("true".equals(source.connectionParameters().get("useSsl")) ? ";ssl=true" : "") + ";socketTimeout=5000;retries=1";
                return hive.withConnection(url, source.userName(), new String(value), work);
            } finally { Arrays.fill(value, '\0'); }
        }
    }
    static Connection connect(DataSourceView source, char[] value) throws SQLException {
        JdbcConnectionSpec spec = connectionSpec(source); Properties settings = new Properties();
        // Spec properties are added after user and password, so a spec key with either name would
        // override them; none of the branches in connectionSpec set such a key.
        settings.setProperty("user", source.userName()); settings.setProperty("password", new String(value)); settings.putAll(spec.properties());
        // The Properties that hold the password are cleared whether the driver returns or throws.
        try { return DriverManager.getConnection(spec.url(), settings); } finally { settings.clear(); }
    }
    static JdbcConnectionSpec connectionSpec(DataSourceView source) {
        // ssl is on only for the exact string "true". Timeouts trace as 45000 to 30000 and 200 to
        // 1000, and a missing key gives 5000 because Integer.parseInt(null) throws
        // NumberFormatException.
        boolean ssl = "true".equals(source.connectionParameters().get("useSsl")); int timeoutMillis = timeoutMillis(source.connectionParameters().get("connectTimeoutMs"));
        Map<String,String> settings = new LinkedHashMap<>(); String url;
        if (Set.of("MYSQL","MARIADB","DORIS").contains(source.type())) {
            url = "jdbc:mysql://" + source.host() + ":" + source.port() + "/" + source.databaseName();
            // MySQL, MariaDB and Doris share the jdbc:mysql scheme and take both timeouts in
            // milliseconds.
            settings.put("sslMode", ssl ? "VERIFY_IDENTITY" : "DISABLED"); settings.put("connectTimeout", Integer.toString(timeoutMillis)); settings.put("socketTimeout", Integer.toString(timeoutMillis));
            // These settings refuse multi-statement queries and local file loading, and make
            // read-only mode reach the server.
            settings.put("allowMultiQueries", "false"); settings.put("allowLoadLocalInfile", "false"); settings.put("readOnlyPropagatesToServer", "true");
            settings.put("paranoid", "true"); settings.put("serverTimezone", "UTC");
        } else if (Set.of("POSTGRESQL","KINGBASE").contains(source.type())) {
            url = ("KINGBASE".equals(source.type()) ? "jdbc:kingbase8://" : "jdbc:postgresql://") + source.host() + ":" + source.port() + "/" + source.databaseName();
            // These drivers take whole seconds, so the milliseconds are floored: 2500 ms becomes
            // 2.
            settings.put("sslmode", ssl ? "verify-full" : "disable"); settings.put("connectTimeout", Integer.toString(Math.max(1, timeoutMillis / 1000))); settings.put("socketTimeout", Integer.toString(Math.max(1, timeoutMillis / 1000)));
            settings.put("loginTimeout", Integer.toString(Math.max(1, timeoutMillis / 1000))); settings.put("readOnlyMode", "always"); settings.put("logServerErrorDetail","false"); settings.put("cancelSignalTimeout","5");
        } else if ("SQLSERVER".equals(source.type())) {
            // trusting the server certificate is only allowed together with encryption
            String trust = source.connectionParameters().getOrDefault("trustServerCertificate", "false"); if (!Set.of("true","false").contains(trust) || "true".equals(trust) && !ssl) throw new IllegalArgumentException("SQL Server证书信任参数无效");
            // SQL Server rounds up instead: 2500 ms gives (2500+999)/1000 = 3 seconds, while
            // socketTimeout in the URL stays in milliseconds.
            int timeoutSeconds = Math.max(1, (timeoutMillis + 999) / 1000);
            // Every SQL Server option is placed in the URL, so this branch leaves the settings map
            // empty.
            url = "jdbc:sqlserver://" + source.host() + ":" + source.port() + ";databaseName=" + source.databaseName() + ";encrypt=" + ssl + ";trustServerCertificate=" + trust + ";integratedSecurity=false;loginTimeout=" + timeoutSeconds + ";socketTimeout=" + timeoutMillis + ";queryTimeout=" + timeoutSeconds + ";cancelQueryTimeout=" + timeoutSeconds + ";connectRetryCount=0";
        } else if ("DAMENG".equals(source.type())) {
            // Dameng takes its timeouts as URL query parameters in milliseconds and gets no driver
            // properties.
            url = "jdbc:dm://" + source.host() + ":" + source.port() + "/" + source.databaseName() + "?connectTimeout=" + timeoutMillis + "&socketTimeout=" + timeoutMillis;
        } else if ("ORACLE".equals(source.type())) {
            url = DataSourceOracleProfile.url(source.host(), source.port(), source.databaseName(), source.userName(), source.connectionParameters());
            settings.put("oracle.net.CONNECT_TIMEOUT", Integer.toString(timeoutMillis));
            settings.put("oracle.jdbc.ReadTimeout", Integer.toString(timeoutMillis));
        } else throw DataSourceObjectJdbc.unavailable();
        // Any other type, HIVE included, has already ended in unavailable; the properties are
        // returned as an unmodifiable copy.
        return new JdbcConnectionSpec(url, Map.copyOf(settings));
    }
    record JdbcConnectionSpec(String url, Map<String,String> properties) {}
    // clamps the configured timeout to 1-30 seconds, defaulting to 5 seconds when missing or malformed
    private static int timeoutMillis(String value) { try { int timeout=Integer.parseInt(value); return Math.max(1000, Math.min(30_000, timeout)); } catch (RuntimeException exception) { return 5000; } }
}
