/*
 * Opens a read-oriented connection to a data source and runs the caller's work on it. Non-Hive
 * sources use the shared object connection with per-engine read-only handling. Hive sources go
 * through active and transport checks, then secret resolution, and then the Hive JDBC runtime.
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
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class DataSourceBiQueryConnection {
    private final DataSourceObjectConnection connections;
    private final DataSourceTransportPolicy transport;
    private final HiveJdbcRuntime hive;
    private final M2IntegrationProperties properties;

    public DataSourceBiQueryConnection(
            DataSourceObjectConnection connections,
            DataSourceTransportPolicy transport,
            HiveJdbcRuntime hive,
            M2IntegrationProperties properties
    ) {
        this.connections = connections;
        this.transport = transport;
        this.hive = hive;
        this.properties = properties;
    }

    <T> T read(
            DataSourceView source,
            DataSourceAccessScope scope,
            HiveJdbcRuntime.ConnectionWork<T> work
    ) throws SQLException {
        if (!"HIVE".equals(source.type())) {
            try (Connection connection = connections.open(source, scope)) {
                // The executor runs inline; the network timeout is 5000 ms.
                connection.setNetworkTimeout(Runnable::run, 5_000);
                if ("ORACLE".equals(source.type())) {
                    DataSourceOracleProfile.readOnly(connection);
                } else if (!"DORIS".equals(source.type())) {
                    connection.setReadOnly(true);
                    // For SQLSERVER and DAMENG the driver's isReadOnly answer is not required.
                    // Other engines must report read-only, or an SQLException is thrown before any
                    // work runs.
                    if (Set.of("SQLSERVER", "DAMENG").contains(source.type()) || connection.isReadOnly()) {
                        return work.apply(connection);
                    }
                    throw new SQLException();
                }
                // Reached for Oracle and Doris; Doris gets no setReadOnly call.
                return work.apply(connection);
            }
        }
        // These checks run before the secret is read, so a rejected source never touches secret
        // material.
        connections.requireActive(source);
        transport.requireApprovedDatabaseTransport(source.type(), source.connectionParameters());
        SecretRef reference = new SecretRef(source.secretRef());
        // try-with-resources closes the material after the work returns or throws.
        try (SecretMaterial material = new ReadOnlyFileSecretResolver(Path.of(properties.getSecretRoot()))
                .resolve(reference, new SecretResolveContext(scope.actorId(), Set.of(reference.fingerprint())))) {
            char[] password = material.copy();
            try {
                // ssl is added only when useSsl is exactly "true"; the socket timeout and retry
                // count are fixed.
                String url = "jdbc:hive2://" + source.host() + ":" + source.port()
                        + "/" + source.databaseName()
                        + (("true".equals(source.connectionParameters().get("useSsl"))) ? ";ssl=true" : "")
                        + ";socketTimeout=5000;retries=1";
                return hive.withConnection(url, source.userName(), new String(password), work);
            } finally {
                // The copied password is zeroed whether the work returns or throws.
                Arrays.fill(password, '\0');
            }
        }
    }
}
