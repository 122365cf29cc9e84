/*
 * Reads per-backend capacity from a Doris cluster by running SHOW BACKENDS over the MySQL JDBC
 * driver and returns the rows as a DorisSourceObservation. observe resolves the secret, connects,
 * and turns each row into a DorisBackendCapacity through the column helpers text, bytes, decimal
 * and timestamp. The bytes, decimal and timestamp helpers validate their values and throw
 * StorageTelemetrySourceException.failed on malformed data. The row count is capped at
 * MAX_BACKENDS, so an oversized result fails rather than being cut short. SQL errors go through
 * sqlFailure, and the password copy is zeroed when observe ends, whether it succeeds or fails.
 */
package cn.bririro.datagov.integration.storage;

import cn.bririro.datagov.integration.api.storage.StorageTelemetryCommand;
import cn.bririro.datagov.integration.secret.SecretMaterial;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Component;

@Component
final class JdbcDorisStorageTelemetrySource implements DorisStorageTelemetrySource {

    /**
     * Number of rows allowed before observe gives up with SOURCE_SCOPE_INCOMPLETE; the 1025th row
     * triggers it.
     */
    private static final int MAX_BACKENDS = 1_024;
    /**
     * Longest trimmed capacity string that parseBytes accepts, which keeps BigDecimal parsing
     * bounded.
     */
    private static final int MAX_BYTE_VALUE_LENGTH = 128;
    private static final String QUERY = "SHOW BACKENDS";
    /**
     * Matches a non-negative number with an optional fraction, optional whitespace and an optional
     * unit from B to EB in any letter case, e.g. '1.5 GB', '512' or '20kb'. Signs do not match,
     * nor does a bare 'G' without the B.
     */
    private static final Pattern BYTE_VALUE =
            Pattern.compile("([0-9]+(?:\\.[0-9]+)?)\\s*([KMGTPE]?B)?", Pattern.CASE_INSENSITIVE);

    private final StorageTelemetrySecretResolver secrets;

    JdbcDorisStorageTelemetrySource(StorageTelemetrySecretResolver secrets) {
        this.secrets = secrets;
    }

    @Override
    public DorisSourceObservation observe(StorageTelemetryCommand command) {
        char[] password = null;
        try (SecretMaterial material = secrets.resolve(command.secretRef())) {
            password = material.copy();
            Properties properties = new Properties();
            properties.setProperty("user", command.serviceAccount());
            properties.setProperty("password", new String(password));
            properties.setProperty("connectTimeout", Integer.toString(command.timeoutMillis()));
            properties.setProperty("socketTimeout", Integer.toString(command.timeoutMillis()));
            properties.setProperty("sslMode", command.tlsEnabled() ? "VERIFY_IDENTITY" : "DISABLED");
            properties.setProperty("allowPublicKeyRetrieval", "false");
            properties.setProperty("useInformationSchema", "true");
            String url = "jdbc:mysql://" + command.endpointHost() + ":" + command.endpointPort() + "/";

            try (Connection connection = DriverManager.getConnection(url, properties);
                 Statement statement = connection.createStatement()) {
                // Milliseconds are rounded up to whole seconds, at least 1: 2500 gives 3 and 0
                // gives 1.
                statement.setQueryTimeout(Math.max(1, (command.timeoutMillis() + 999) / 1000));
                statement.setFetchSize(128);
                try (ResultSet result = statement.executeQuery(QUERY)) {
                    List<DorisBackendCapacity> rows = new ArrayList<>();
                    while (result.next()) {
                        // The check runs before each add, so exactly MAX_BACKENDS rows succeed and
                        // one more fails as unknown instead of returning a partial cluster.
                        if (rows.size() >= MAX_BACKENDS) {
                            throw StorageTelemetrySourceException.unknown(
                                    "SOURCE_SCOPE_INCOMPLETE", "Doris backend row budget was exceeded");
                        }
                        rows.add(new DorisBackendCapacity(
                                text(result, "BackendId"),
                                result.getBoolean("Alive"),
                                result.getBoolean("SystemDecommissioned"),
                                timestamp(result, "LastHeartbeat"),
                                bytes(result, "TotalCapacity"),
                                bytes(result, "AvailCapacity"),
                                bytes(result, "DataUsedCapacity"),
                                bytes(result, "TrashUsedCapacity"),
                                decimal(result, "UsedPct"),
                                text(result, "Version"),
                                text(result, "Status")));
                    }
                    // The source id gets a DORIS: prefix, and the rows are copied into an
                    // unmodifiable list before leaving.
                    return new DorisSourceObservation("DORIS:" + command.externalInstanceId(), List.copyOf(rows));
                }
            }
        } catch (SQLException exception) {
            throw sqlFailure(exception);
        } catch (StorageTelemetrySourceException exception) {
            throw exception;
        } catch (RuntimeException exception) {
            throw StorageTelemetrySourceException.unknown(
                    "SOURCE_UNREACHABLE", "Doris telemetry source is unavailable");
        } finally {
            if (password != null) {
                Arrays.fill(password, '\0');
            }
        }
    }

    private static String text(ResultSet result, String column) throws SQLException {
        String value = result.getString(column);
        return value == null ? null : value.trim();
    }

    private static long bytes(ResultSet result, String column) throws SQLException {
        return parseBytes(result.getString(column));
    }

    /**
     * Uses binary units: the number is multiplied by 1024 to the power of the unit letter's
     * position in KMGTPE plus one, then rounded HALF_UP. For example '1.5 GB' gives power 3 and
     * 1.5 × 1073741824 = 1610612736, while '0.001 KB' gives 1.024, rounded to 1. Null, blank,
     * over-long or unmatched text, and results beyond long range, all throw SOURCE_VALUE_INVALID.
     */
    static long parseBytes(String text) {
        if (text == null) {
            throw invalidByteValue();
        }
        String normalized = text.trim();
        if (normalized.isEmpty() || normalized.length() > MAX_BYTE_VALUE_LENGTH) {
            throw invalidByteValue();
        }
        Matcher matcher = BYTE_VALUE.matcher(normalized);
        if (!matcher.matches()) {
            throw invalidByteValue();
        }
        String number = matcher.group(1);
        String rawUnit = matcher.group(2);
        String unit = rawUnit == null ? "B" : rawUnit.toUpperCase(Locale.ROOT);
        // A plain B, or no unit, gives power 0. Otherwise 'KB' gives indexOf('K') + 1 = 1, and so
        // on up to 'EB' at 6.
        int power = "B".equals(unit) ? 0 : "KMGTPE".indexOf(unit.charAt(0)) + 1;
        try {
            BigDecimal value = new BigDecimal(number);
            if (power == 0) {
                // An explicit B forbids a decimal point even when the fraction is zero, so '10.0
                // B' fails. Without a unit, '10.0' is accepted as 10 because longValueExact only
                // rejects a non-zero fraction, while '10.5' fails there.
                if (rawUnit != null && number.indexOf('.') >= 0) {
                    throw invalidByteValue();
                }
                return value.longValueExact();
            }
            // 8 EB is 2^63, one past Long.MAX_VALUE, so longValueExact throws and the value is
            // rejected.
            return value.multiply(BigDecimal.valueOf(1024L).pow(power))
                    .setScale(0, RoundingMode.HALF_UP)
                    .longValueExact();
        } catch (NumberFormatException | ArithmeticException exception) {
            throw invalidByteValue();
        }
    }

    private static StorageTelemetrySourceException invalidByteValue() {
        return StorageTelemetrySourceException.failed(
                "SOURCE_VALUE_INVALID", "Doris returned an invalid byte value");
    }

    /**
     * Null or blank text means no figure and returns null. '37.5 %' becomes 37.5 once every
     * percent sign is removed and the text trimmed. Values below 0 or above 100 are rejected.
     */
    private static BigDecimal decimal(ResultSet result, String column) throws SQLException {
        String text = result.getString(column);
        if (text == null || text.isBlank()) {
            return null;
        }
        BigDecimal value;
        try {
            value = new BigDecimal(text.trim().replace("%", "").trim());
        } catch (NumberFormatException exception) {
            throw StorageTelemetrySourceException.failed(
                    "SOURCE_VALUE_INVALID", "Doris returned an invalid percentage value");
        }
        if (value.signum() < 0 || value.compareTo(BigDecimal.valueOf(100)) > 0) {
            throw StorageTelemetrySourceException.failed(
                    "SOURCE_VALUE_INVALID", "Doris returned an invalid percentage value");
        }
        return value;
    }

    /**
     * A typed timestamp from the driver is used when present. Otherwise the text is parsed as
     * 'yyyy-MM-dd HH:mm:ss': null or blank gives null, and any other format fails with
     * SOURCE_VALUE_INVALID.
     */
    private static LocalDateTime timestamp(ResultSet result, String column) throws SQLException {
        Timestamp timestamp = result.getTimestamp(column);
        if (timestamp != null) {
            return timestamp.toLocalDateTime();
        }
        String value = result.getString(column);
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            return LocalDateTime.parse(value.trim(), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        } catch (DateTimeParseException exception) {
            throw StorageTelemetrySourceException.failed(
                    "SOURCE_VALUE_INVALID", "Doris returned an invalid observation time");
        }
    }

    /**
     * Uses the same SQL state mapping as the physical-space sources: 28000 and 42501/42000 return
     * failed, while timeouts and every other state return unknown.
     */
    private static StorageTelemetrySourceException sqlFailure(SQLException exception) {
        String state = exception.getSQLState();
        if ("28000".equals(state)) {
            return StorageTelemetrySourceException.failed(
                    "SOURCE_AUTH_REJECTED", "Doris telemetry authentication was rejected");
        }
        if ("42501".equals(state) || "42000".equals(state)) {
            return StorageTelemetrySourceException.failed(
                    "SOURCE_FORBIDDEN", "Doris telemetry operation was forbidden");
        }
        if (exception instanceof SQLTimeoutException || "HYT00".equals(state) || "HYT01".equals(state)) {
            return StorageTelemetrySourceException.unknown(
                    "SOURCE_TIMEOUT", "Doris telemetry source timed out");
        }
        return StorageTelemetrySourceException.unknown(
                "SOURCE_UNREACHABLE", "Doris telemetry source is unavailable");
    }
}
