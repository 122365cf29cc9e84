/*
 * Decides whether a lakehouse directory, a catalog plus namespace on a HIVE or DORIS engine,
 * exists, and returns a CONFIRMED, REJECTED or UNKNOWN Verification with a code. validate checks
 * the request, then checks that the storage profile matches it. Only after that does it run
 * remoteExists on a one-off worker thread and wait up to 20 seconds. remoteExists resolves the
 * password and queries the engine over JDBC, and failure turns any exception it throws into a code
 * by walking the cause chain.
 */
package cn.bririro.datagov.integration.batchingestion;

import cn.bririro.datagov.integration.api.DataCollectionIntegrationService;
import cn.bririro.datagov.integration.m2.HiveJdbcRuntime;
import cn.bririro.datagov.integration.m2.M2SecretReader;

import java.net.SocketTimeoutException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

final class M3LakehouseDirectoryVerifier {
    /**
     * A letter or underscore, then up to 127 letters, digits, '_', '$' or '-'; no dot, space or
     * backtick can pass, and namespaceName is later placed into JDBC URLs and a backtick-quoted
     * statement.
     */
    private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_$-]{0,127}");
    private static final int DIRECTORY_TIMEOUT_SECONDS = 20;
    private final M2SecretReader secrets;
    private final HiveJdbcRuntime hive;

    M3LakehouseDirectoryVerifier(M2SecretReader secrets, HiveJdbcRuntime hive) {
        this.secrets = secrets;
        this.hive = hive;
    }

    /**
     * Checks run in a fixed order and the first failure wins, so only a request that passes every
     * local check costs a remote call.
     */
    Verification validate(DataCollectionIntegrationService.LakehouseDirectoryRequest request) {
        if (request == null || request.actorId() <= 0 || request.orgScopeId() <= 0
                || !validIdentifier(request.catalogName()) || !validIdentifier(request.namespaceName())
                || !validEngineFormat(request)) {
            return Verification.rejected(request == null ? null : request.externalDirectoryId(),
                    "LAKEHOUSE_DIRECTORY_CONTRACT_INVALID");
        }
        DataCollectionIntegrationService.StorageExecutionProfile profile = request.storageProfile();
        if (profile == null || profile.endpointHost() == null || profile.endpointPort() <= 0
                || profile.serviceAccount() == null || profile.serviceAccount().isBlank()
                || profile.secretRef() == null || profile.secretRef().isBlank()) {
            // Missing connection details give UNKNOWN, not REJECTED, because the directory itself
            // was never judged.
            return Verification.unknown(request.externalDirectoryId(), "LAKEHOUSE_STORAGE_ACCESS_MISSING");
        }
        // The profile must name the same storage resource and space, a resourceType equal to the
        // engine type, and the same catalog and namespace (in catalogName and externalSpaceId)
        // ignoring case; a null on either side of those names is a mismatch.
        if (profile.resourceId() != request.storageResourceId()
                || profile.spaceId() == null
                || profile.spaceId() != request.storageSpaceId()
                || !request.engineType().equals(profile.resourceType())
                || profile.endpointHost() == null
                || profile.endpointPort() <= 0
                || profile.serviceAccount() == null
                || profile.secretRef() == null
                || !same(request.catalogName(), profile.catalogName())
                || !same(request.namespaceName(), profile.externalSpaceId())) {
            return Verification.rejected(request.externalDirectoryId(), "LAKEHOUSE_OWNER_PROFILE_MISMATCH");
        }
        // A null location on both sides counts as equal, so a HIVE request without a location
        // passes only if the profile has none.
        if ("HIVE".equals(request.engineType())
                && !sameUri(request.locationUri(), profile.locationUri())) {
            return Verification.rejected(request.externalDirectoryId(), "LAKEHOUSE_LOCATION_PROFILE_MISMATCH");
        }
        if ("DORIS".equals(request.engineType()) && request.locationUri() != null) {
            return Verification.rejected(request.externalDirectoryId(), "LAKEHOUSE_DORIS_LOCATION_FORBIDDEN");
        }
        // Catalog "lake" and namespace "sales" give "lake.sales"; a supplied externalDirectoryId
        // must equal it exactly, case included, while a null one skips this check.
        String observedId = request.catalogName() + "." + request.namespaceName();
        if (request.externalDirectoryId() != null && !request.externalDirectoryId().equals(observedId)) {
            return Verification.rejected(request.externalDirectoryId(), "LAKEHOUSE_EXTERNAL_ID_MISMATCH");
        }
        // A new executor per call; its daemon thread does not hold the JVM open if a JDBC call
        // hangs, and the finally block shuts it down on every path.
        ExecutorService executor =
                Executors.newSingleThreadExecutor(runnable -> {
                    Thread thread = new Thread(runnable, "m3-lakehouse-directory-check");
                    thread.setDaemon(true);
                    return thread;
                });
        Future<Boolean> check =
                executor.submit(() -> remoteExists(request, profile));
        try {
            boolean exists = check.get(DIRECTORY_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            return exists
                    ? Verification.confirmed(observedId)
                    : Verification.rejected(observedId, "LAKEHOUSE_DIRECTORY_NOT_OBSERVED");
        } catch (TimeoutException exception) {
            // cancel(true) interrupts the worker; the result is UNKNOWN because existence was
            // never decided.
            check.cancel(true);
            return Verification.unknown(observedId, "LAKEHOUSE_DIRECTORY_TIMEOUT");
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            return Verification.unknown(observedId, "LAKEHOUSE_DIRECTORY_INTERRUPTED");
        } catch (ExecutionException exception) {
            // failure classifies the worker's own exception, and reads vendor error codes only for
            // DORIS.
            return failure(observedId, exception.getCause(), "DORIS".equals(request.engineType()));
        } finally {
            executor.shutdownNow();
        }
    }

    /**
     * True only when the engine shows the namespace (and, for HIVE, the expected location);
     * validate turns false into LAKEHOUSE_DIRECTORY_NOT_OBSERVED.
     */
    boolean remoteExists(DataCollectionIntegrationService.LakehouseDirectoryRequest request,
            DataCollectionIntegrationService.StorageExecutionProfile profile)
            throws Exception {
        final String password;
        try {
            password = secrets.resolve(profile.secretRef());
        } catch (RuntimeException exception) {
            // Any runtime failure of the secret reader becomes the marker type so failure can
            // report CREDENTIAL_UNAVAILABLE; the original exception is not attached.
            throw new CredentialUnavailable();
        }
        if ("HIVE".equals(request.engineType())) {
            // host() throws IllegalArgumentException for anything but letters, digits, dots and
            // hyphens, and failure reports that as the generic LAKEHOUSE_DIRECTORY_UNAVAILABLE;
            // ';ssl=true' is added only with TLS on.
            String url = "jdbc:hive2://" + host(profile.endpointHost()) + ":" + profile.endpointPort()
                    + "/" + request.namespaceName() + (profile.tlsEnabled() ? ";ssl=true" : "");
            return (Boolean) hive.withConnection(url, profile.serviceAccount(), password, connection ->
                    hiveDirectory(connection, request.namespaceName(), request.locationUri()));
        }
        if ("DORIS".equals(request.engineType())) {
            String url = "jdbc:mysql://" + host(profile.endpointHost()) + ":" + profile.endpointPort()
                    + "/" + request.namespaceName()
                    + "?sslMode=" + (profile.tlsEnabled() ? "VERIFY_IDENTITY" : "DISABLED")
                    + "&connectTimeout=3000&socketTimeout=3000&serverTimezone=UTC";
            // The URL already names the namespace as its database, so a missing one can fail here
            // with error 1049 and state 42000, which failure maps to
            // LAKEHOUSE_DIRECTORY_DATABASE_NOT_FOUND.
            try (Connection connection = DriverManager.getConnection(
                    url, profile.serviceAccount(), password)) {
                connection.setReadOnly(true);
                // The MySQL driver lists databases as catalogs, and the namespace is matched
                // against them ignoring case.
                try (ResultSet databases = connection.getMetaData().getCatalogs()) {
                    int rows = 0;
                    while (databases.next()) {
                        // The 2001st row throws SQLState 54000, which failure does not map, so
                        // validate reports LAKEHOUSE_DIRECTORY_UNAVAILABLE.
                        if (++rows > 2000) {
                            throw new SQLException("directory limit", "54000");
                        }
                        if (request.namespaceName().equalsIgnoreCase(databases.getString(1))) {
                            return true;
                        }
                    }
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * True when DESCRIBE returns at least one row and, if a location is expected, any column of
     * any row equals it after trailing slashes are trimmed; with no expected location any row is
     * enough.
     */
    private static boolean hiveDirectory(
            Connection connection, String namespace, String expectedLocation) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.setQueryTimeout(3);
            // maxRows 2001 leaves room for one row past the 2000 limit, so the loop sees the
            // overflow and throws instead of quietly truncating.
            statement.setMaxRows(2001);
            try (ResultSet metadata =
                    statement.executeQuery("DESCRIBE DATABASE EXTENDED `" + namespace + "`")) {
                boolean observed = false;
                boolean locationMatched = expectedLocation == null;
                int rows = 0;
                while (metadata.next()) {
                    if (++rows > 2000) {
                        throw new SQLException("directory limit", "54000");
                    }
                    observed = true;
                    for (int column = 1;
                            column <= metadata.getMetaData().getColumnCount(); column++) {
                        String value = metadata.getString(column);
                        if (value != null && expectedLocation != null
                                && sameUri(value, expectedLocation)) {
                            locationMatched = true;
                        }
                    }
                }
                return observed && locationMatched;
            }
        }
    }

    /**
     * Marker with no message or cause, recognised by failure anywhere in the first 12 links of a
     * cause chain.
     */
    private static final class CredentialUnavailable extends RuntimeException {
    }

    /**
     * Checks each of at most 12 causes in the order below and returns at the first match. For
     * example, state 08S01 gives CONNECTION_UNAVAILABLE (UNKNOWN) and 28000 gives
     * AUTHENTICATION_FAILED (REJECTED). No match, or a null cause, gives UNKNOWN with
     * LAKEHOUSE_DIRECTORY_UNAVAILABLE.
     */
    static Verification failure(String id, Throwable cause, boolean doris) {
        for (int depth = 0; cause != null && depth < 12; depth++, cause = cause.getCause()) {
            if (cause instanceof CredentialUnavailable) {
                return Verification.unknown(id, "LAKEHOUSE_DIRECTORY_CREDENTIAL_UNAVAILABLE");
            }
            if (cause instanceof SQLTimeoutException
                    || cause instanceof SocketTimeoutException) {
                return Verification.unknown(id, "LAKEHOUSE_DIRECTORY_TIMEOUT");
            }
            if (cause instanceof SQLException sql) {
                String state = sql.getSQLState();
                // HYT00 and HYT01 are the standard timeout states and are treated like the timeout
                // exception types.
                if ("HYT00".equals(state) || "HYT01".equals(state)) {
                    return Verification.unknown(id, "LAKEHOUSE_DIRECTORY_TIMEOUT");
                }
                // MySQL error codes are read only on the DORIS path: 1049 means an unknown
                // database, and 1044, 1142 and 1143 mean access denied, each under state 42000.
                if (doris && sql.getErrorCode() == 1049 && "42000".equals(state)) {
                    return Verification.rejected(id, "LAKEHOUSE_DIRECTORY_DATABASE_NOT_FOUND");
                }
                if (doris && "42000".equals(state)
                        && (sql.getErrorCode() == 1044 || sql.getErrorCode() == 1142
                                || sql.getErrorCode() == 1143)) {
                    return Verification.rejected(id, "LAKEHOUSE_DIRECTORY_PERMISSION_DENIED");
                }
                if ("42501".equals(state)) {
                    return Verification.rejected(id, "LAKEHOUSE_DIRECTORY_PERMISSION_DENIED");
                }
                if ("28000".equals(state)) {
                    return Verification.rejected(id, "LAKEHOUSE_DIRECTORY_AUTHENTICATION_FAILED");
                }
                // Any state of class 08 is a connection failure and stays UNKNOWN, unlike the
                // REJECTED permission and authentication cases.
                if (state != null && state.startsWith("08")) {
                    return Verification.unknown(id, "LAKEHOUSE_DIRECTORY_CONNECTION_UNAVAILABLE");
                }
            }
        }
        return Verification.unknown(id, "LAKEHOUSE_DIRECTORY_UNAVAILABLE");
    }

    private static boolean validIdentifier(String value) {
        return value != null && IDENTIFIER.matcher(value).matches();
    }

    /**
     * The allowed pairs are HIVE with ORC or PARQUET, and DORIS with DORIS_NATIVE; any other
     * engine, null included, fails.
     */
    private static boolean validEngineFormat(DataCollectionIntegrationService.LakehouseDirectoryRequest request) {
        return ("HIVE".equals(request.engineType())
                && ("ORC".equals(request.storageFormat()) || "PARQUET".equals(request.storageFormat())))
                || ("DORIS".equals(request.engineType())
                && "DORIS_NATIVE".equals(request.storageFormat()));
    }

    private static boolean same(String left, String right) {
        return left != null && right != null && left.equalsIgnoreCase(right);
    }

    /**
     * Removes a run of trailing slashes, then compares exactly, so "/warehouse/sales//" equals
     * "/warehouse/sales" but case differences still count.
     */
    private static boolean sameUri(String left, String right) {
        if (left == null || right == null) {
            return left == null && right == null;
        }
        return left.replaceAll("/+$", "").equals(right.replaceAll("/+$", ""));
    }

    private static String host(String value) {
        if (value == null || !value.matches("[A-Za-z0-9.-]{1,253}")) {
            throw new IllegalArgumentException("invalid endpoint host");
        }
        return value;
    }

    /**
     * status is CONFIRMED, REJECTED or UNKNOWN; errorCode is null only for CONFIRMED; each factory
     * sets retryCount to 0 and stamps observedAt from the local clock.
     */
    record Verification(
            String status,
            String externalDirectoryId,
            String errorCode,
            int retryCount,
            LocalDateTime observedAt) {
        static Verification confirmed(String id) {
            return new Verification("CONFIRMED", id, null, 0, LocalDateTime.now());
        }

        static Verification rejected(String id, String code) {
            return new Verification("REJECTED", id, code, 0, LocalDateTime.now());
        }

        static Verification unknown(String id, String code) {
            return new Verification("UNKNOWN", id, code, 0, LocalDateTime.now());
        }
    }
}
