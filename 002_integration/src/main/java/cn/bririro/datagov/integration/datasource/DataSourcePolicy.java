/*
 * Validates data source registration, create, update, connection-test and delete inputs, and turns
 * them into canonical records or SHA-256 fingerprints. It is a stateless static utility whose only
 * shared state is the constant patterns and whitelists. Each normalize method does the same steps
 * in order: check the org scope where there is one, fill defaults and upper-case the connector and
 * auth type, canonicalize the source type, run validateCommon, then filter the connection
 * parameters through safeParameters. The password helpers hand back a validated copy and wipe the
 * caller's array. The hash helpers join fields with a unit separator, so the same logical request
 * always gives the same digest.
 */
package cn.bririro.datagov.integration.datasource;

import cn.bririro.datagov.integration.api.DataSourceRegistration;
import cn.bririro.datagov.integration.api.datasource.DataSourceConnectionTestCommand;
import cn.bririro.datagov.integration.api.datasource.DataSourceCreateCommand;
import cn.bririro.datagov.integration.api.datasource.DataSourceUpdateCommand;
import cn.bririro.datagov.integration.secret.SecretRef;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * Never instantiated; every entry point is static and throws DataSourceOperationException on the
 * first rule that fails.
 */
public final class DataSourcePolicy {
    /**
     * Names are 2 to 128 Unicode letters, digits, dots, underscores or hyphens, so spaces are
     * rejected.
     */
    private static final Pattern NAME = Pattern.compile("[\\p{L}\\p{N}._-]{2,128}");
    private static final Pattern HOST = Pattern.compile("[A-Za-z0-9._:-]{1,255}");
    private static final Pattern CODE = Pattern.compile("[A-Za-z0-9._:-]{2,64}");
    /**
     * Accepts any run of 1 to 128 non-whitespace characters, so user names may contain symbols
     * such as @ or a backslash.
     */
    private static final Pattern PRINCIPAL = Pattern.compile("[^\\s]{1,128}");
    private static final int MAX_PASSWORD_LENGTH = 4096;
    /**
     * ORACLE is not in this set but is still accepted through allowedType, which adds it
     * separately.
     */
    private static final Set<String> ALLOWED_SOURCE_TYPES = Set.of(
            "MYSQL", "POSTGRESQL", "MARIADB", "DORIS", "HIVE", "DAMENG", "SQLSERVER", "KINGBASE");
    private static final Pattern IDEMPOTENCY_KEY = Pattern.compile("[A-Za-z0-9._:-]{16,128}");
    private static final Pattern PARAMETER_KEY = Pattern.compile("[A-Za-z][A-Za-z0-9._-]{0,63}");
    /**
     * Only these four keys can ever reach a stored record; any other key, even a harmless one,
     * makes safeParameters throw.
     */
    private static final Set<String> ALLOWED_CONNECTION_PARAMETERS =
            Set.of("connectTimeoutMs", "useSsl", "serverTimezone", "trustServerCertificate");
    private static final Pattern SENSITIVE_PARAMETER = Pattern.compile(
            ".*(password|passwd|pwd|secret|token|authorization|credential|private.?key|api.?key).*",
            Pattern.CASE_INSENSITIVE);
    /**
     * Matches a sensitive keyword, optional spaces, a ':' or '=', then a value running up to the
     * next comma, semicolon or whitespace. Group 1 captures the keyword, which safeSummary keeps
     * in its redacted output.
     */
    private static final Pattern SENSITIVE_TEXT = Pattern.compile(
            "(?i)(password|passwd|pwd|token|secret|authorization|credential|private.?key|api.?key)"
                    + "\\s*[:=]\\s*[^,;\\s]+");

    private DataSourcePolicy() {
    }

    public static DataSourceRegistration normalizeRegistration(
            final DataSourceRegistration command, final DataSourceAccessScope accessScope) {
        if (command == null) {
            throw DataSourceOperationException.validation("数据源登记参数无效");
        }
        // Legacy detection must run on the raw command, before defaults fill the blank fields it
        // inspects.
        final boolean legacyM2 = isLegacyM2(command);
        // A missing org scope falls back to the caller's scope, and any explicit different value
        // is forbidden. For example, scope 10 with command value 12 throws, while null resolves to
        // 10.
        final long orgScopeId = command.orgScopeId() == null
                ? accessScope.orgScopeId() : command.orgScopeId();
        if (orgScopeId != accessScope.orgScopeId()) {
            throw DataSourceOperationException.forbidden();
        }
        // Only legacy commands get the fixed default; for other commands a blank project or domain
        // code fails CODE validation with the given message.
        final String projectCode = normalizeCode(command.projectCode(),
                legacyM2 ? "M2-GOLDEN" : null, "历史来源上下文无效");
        final String domainCode = normalizeCode(command.dataDomainCode(),
                legacyM2 ? "M2-GOLDEN" : null, "数据域无效");
        final String connector = upper(command.connectorType(), "JDBC");
        final String authType = upper(command.authType(), "BASIC");
        final String sourceType = normalizeSourceType(command.type(), legacyM2);
        validateCommon(command.name(), sourceType, command.host(), command.port(),
                command.databaseName(), command.userName(), command.secretRef(), connector, authType);
        // The source type is passed in because some parameters are allowed only for certain
        // database types.
        final Map<String, String> parameters = safeParameters(sourceType, command.connectionParameters());
        final String batchOwner = normalizeText(command.batchOwner(), "ORGANIZATION", 128, "归属标识无效");
        // Each string is trimmed here, and validateCommon has already checked the trimmed forms,
        // so the stored values match what passed the patterns.
        return new DataSourceRegistration(command.name().trim(), sourceType, command.host().trim(),
                command.port(), command.databaseName().trim(), command.userName().trim(),
                command.secretRef(), batchOwner, orgScopeId, projectCode, domainCode, connector,
                authType, parameters);
    }

    public static DataSourceRegistration normalizeCreate(
            final DataSourceCreateCommand command, final DataSourceAccessScope accessScope,
            final String managedSecretRef) {
        if (command == null) {
            throw DataSourceOperationException.validation("数据源登记参数无效");
        }
        final long orgScopeId = command.orgScopeId() == null
                ? accessScope.orgScopeId() : command.orgScopeId();
        if (orgScopeId != accessScope.orgScopeId()) {
            throw DataSourceOperationException.forbidden();
        }
        // The domain code is optional here and null when blank, and the project code is always
        // stored as null.
        final String domainCode = normalizeOptionalScope(command.dataDomainCode(), "历史数据域");
        final String connector = upper(command.connectorType(), "JDBC");
        final String authType = upper(command.authType(), "BASIC");
        final String sourceType = normalizeSourceType(command.type(), false);
        // The secret reference is the managed one supplied by the caller, not anything taken from
        // the command.
        validateCommon(command.name(), sourceType, command.host(), command.port(),
                command.databaseName(), command.userName(), managedSecretRef, connector, authType);
        final String batchOwner = normalizeText(command.batchOwner(), "ORGANIZATION", 128, "归属标识无效");
        return new DataSourceRegistration(command.name().trim(), sourceType, command.host().trim(),
                command.port(), command.databaseName().trim(), command.userName().trim(), managedSecretRef,
                batchOwner, orgScopeId, null, domainCode, connector, authType,
                safeParameters(sourceType, command.connectionParameters()));
    }

    public static DataSourceManagedUpdate normalizeUpdate(
            final DataSourceUpdateCommand command, final String managedSecretRef) {
        // A negative version is rejected up front. There is no org scope check here, so the caller
        // must already have resolved access to the existing record.
        if (command == null || command.version() < 0) {
            throw DataSourceOperationException.validation("数据源编辑参数无效");
        }
        final String domainCode = normalizeOptionalScope(command.dataDomainCode(), "历史数据域");
        final String connector = upper(command.connectorType(), "JDBC");
        final String authType = upper(command.authType(), "BASIC");
        final String sourceType = normalizeSourceType(command.type(), false);
        validateCommon(command.name(), sourceType, command.host(), command.port(),
                command.databaseName(), command.userName(), managedSecretRef, connector, authType);
        final String batchOwner = normalizeText(command.batchOwner(), "ORGANIZATION", 128, "归属标识无效");
        return new DataSourceManagedUpdate(command.version(), command.name().trim(), sourceType,
                command.host().trim(), command.port(), command.databaseName().trim(),
                command.userName().trim(), managedSecretRef, batchOwner, null, domainCode, connector,
                authType, safeParameters(sourceType, command.connectionParameters()));
    }

    /**
     * Returns a copy the caller owns and must wipe. The command's own array is zeroed in finally,
     * on success and on failure alike, so the command can't be reused to read the password.
     */
    public static char[] requireCreatePassword(final DataSourceCreateCommand command) {
        final char[] supplied = command == null ? null : command.password();
        try {
            return requirePassword(supplied, true);
        } finally {
            if (supplied != null) {
                Arrays.fill(supplied, '\0');
            }
        }
    }

    /**
     * Same wiping rule as the create path, but a missing or empty password yields an empty array,
     * meaning keep the current credential.
     */
    public static char[] optionalUpdatePassword(final DataSourceUpdateCommand command) {
        final char[] supplied = command == null ? null : command.password();
        try {
            return requirePassword(supplied, false);
        } finally {
            if (supplied != null) {
                Arrays.fill(supplied, '\0');
            }
        }
    }

    public static String requireIdempotencyKey(final String key) {
        // Keys must be 16 to 128 characters from letters, digits, dots, underscores, colons and
        // hyphens.
        if (key == null || !IDEMPOTENCY_KEY.matcher(key).matches()) {
            throw DataSourceOperationException.validation("幂等键格式无效");
        }
        return key;
    }

    public static String registrationIdempotencyKey(
            final String supplied, final DataSourceRegistration normalized,
            final DataSourceRegistration original) {
        // Only legacy registrations may omit the key. For them, a deterministic key is derived
        // from the normalized record: a 10-character prefix plus 32 hex characters gives 42
        // characters, so identical legacy submissions collapse to one key.
        if (supplied == null || supplied.isBlank()) {
            if (!isLegacyM2(original)) {
                throw DataSourceOperationException.validation("缺少Idempotency-Key");
            }
            return "legacy-m2:" + registrationHash(normalized).substring(0, 32);
        }
        return requireIdempotencyKey(supplied);
    }

    public static String normalizeReason(final DataSourceConnectionTestCommand command) {
        if (command == null || command.reason() == null) {
            throw DataSourceOperationException.validation("连接测试原因必填");
        }
        // Length is checked after trimming, so a reason of only spaces counts as empty. 500
        // characters passes, 501 fails.
        final String reason = command.reason().trim();
        if (reason.isEmpty() || reason.length() > 500) {
            throw DataSourceOperationException.validation("连接测试原因长度必须为1到500字");
        }
        return reason;
    }

    public static String normalizeOptionalScope(final String value, final String label) {
        // Blank input means no scope and returns null; anything else must satisfy CODE, 2 to 64
        // characters.
        return value == null || value.isBlank()
                ? null : normalizeCode(value, null, label + "无效");
    }

    /**
     * Expects a normalized registration. The unit separator keeps field boundaries unambiguous, so
     * a name "a" with host "bc" hashes differently from name "ab" with host "c".
     */
    public static String registrationHash(final DataSourceRegistration command) {
        return sha256(String.join("\u001f", command.name(), command.type(), command.host(),
                Integer.toString(command.port()), command.databaseName(), command.userName(),
                command.secretRef(), command.batchOwner(), Long.toString(command.orgScopeId()),
                command.projectCode(), command.dataDomainCode(), command.connectorType(),
                command.authType(), canonical(command.connectionParameters())));
    }

    public static String createHash(
            final DataSourceCreateCommand command, final DataSourceAccessScope scope) {
        if (command == null || scope == null) {
            throw DataSourceOperationException.validation("数据源登记参数无效");
        }
        // Hashes the raw command values, trimmed and with null as empty, rather than the
        // normalized record. A trailing CREDENTIAL_CREATE marker keeps these digests apart from
        // other operation kinds. The password itself is never part of the hash.
        return sha256(String.join("\u001f", safe(command.name()), safe(command.type()),
                safe(command.host()), Integer.toString(command.port()), safe(command.databaseName()),
                safe(command.userName()), safe(command.batchOwner()),
                Long.toString(command.orgScopeId() == null ? scope.orgScopeId() : command.orgScopeId()),
                safe(command.dataDomainCode()), safe(command.connectorType()),
                safe(command.authType()), canonical(command.connectionParameters()),
                "CREDENTIAL_CREATE"));
    }

    public static String updateHash(
            final long dataSourceId, final DataSourceUpdateCommand command) {
        if (command == null) {
            throw DataSourceOperationException.validation("数据源编辑参数无效");
        }
        // The version and a rotate-or-keep marker are included, so resubmitting the same edit with
        // and without a new password gives different fingerprints.
        return sha256(String.join("\u001f", Long.toString(dataSourceId), Long.toString(command.version()),
                command.name(), command.type(), command.host(), Integer.toString(command.port()),
                command.databaseName(), command.userName(), command.batchOwner(),
                command.dataDomainCode(), command.connectorType(), command.authType(),
                canonical(command.connectionParameters()),
                command.passwordProvided() ? "CREDENTIAL_ROTATE" : "CREDENTIAL_KEEP"));
    }

    public static String testHash(final long dataSourceId, final String reason) {
        // The reason string goes in as given, so callers should pass the output of normalizeReason
        // to get stable digests.
        return sha256(dataSourceId + "\u001f" + reason);
    }

    public static String deleteHash(final long dataSourceId, final long version) {
        // Ids must be positive and versions non-negative. For example, deleteHash(7, 3) digests
        // "7", separator, "3", separator, "DELETE".
        if (dataSourceId <= 0L || version < 0L) {
            throw DataSourceOperationException.validation("数据源删除参数无效");
        }
        return sha256(dataSourceId + "\u001f" + version + "\u001fDELETE");
    }

    public static String safeSummary(final String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        // The separator and value are replaced, but the keyword keeps its case. For example,
        // "Token : abc, host=x" becomes "Token=[REDACTED], host=x", and the result is then cut to
        // at most 512 characters.
        final String redacted = SENSITIVE_TEXT.matcher(value).replaceAll("$1=[REDACTED]");
        return redacted.substring(0, Math.min(512, redacted.length()));
    }

    private static void validateCommon(
            final String name, final String type, final String host, final int port,
            final String database, final String user, final String secretRef,
            final String connector, final String auth) {
        // Oracle-specific checks run first through DataSourceOracleProfile, on trimmed values and
        // with an empty parameter map, before the general rules below.
        if ("ORACLE".equals(type)) {
            DataSourceOracleProfile.validate(host == null ? null : host.trim(), port,
                    database == null ? null : database.trim(), user == null ? null : user.trim(), Map.of());
        }
        // An Oracle database name must start with a letter and be 1 to 128 characters. Other types
        // use CODE, 2 to 64 characters. Only JDBC connectors and BASIC auth pass, and the port
        // must be within 1 to 65535.
        if (name == null || !NAME.matcher(name.trim()).matches() || type == null || !allowedType(type)
                || host == null || !HOST.matcher(host.trim()).matches()
                || port < 1 || port > 65535 || database == null
                || ("ORACLE".equals(type)
                ? !database.trim().matches("[A-Za-z][A-Za-z0-9_.-]{0,127}")
                : !CODE.matcher(database.trim()).matches())
                || user == null || !PRINCIPAL.matcher(user.trim()).matches()
                || !"JDBC".equals(connector) || !"BASIC".equals(auth)) {
            throw DataSourceOperationException.validation("数据源连接参数无效");
        }
        try {
            // The SecretRef constructor acts as the validator; its IllegalArgumentException is
            // mapped to a validation error.
            new SecretRef(secretRef);
        } catch (final IllegalArgumentException exception) {
            throw DataSourceOperationException.validation("数据源凭据配置无效");
        }
    }

    private static boolean isLegacyM2(final DataSourceRegistration command) {
        // A command counts as legacy only when every scoped or typed field is blank, there are no
        // parameters, and the batch owner is exactly the fixed literal. Any one of these being set
        // makes it a regular registration.
        return command != null && command.orgScopeId() == null
                && isBlank(command.projectCode()) && isBlank(command.dataDomainCode())
                && isBlank(command.connectorType()) && isBlank(command.authType())
                && (command.connectionParameters() == null || command.connectionParameters().isEmpty())
                && "aixun-dataops".equals(command.batchOwner());
    }

    private static String normalizeSourceType(final String value, final boolean legacyM2) {
        if (isBlank(value)) {
            throw DataSourceOperationException.validation("数据源连接参数无效");
        }
        final String normalized = value.trim().toUpperCase(Locale.ROOT);
        // Legacy registrations are limited to MYSQL even though other types are allowed in
        // general.
        if (!allowedType(normalized) || (legacyM2 && !"MYSQL".equals(normalized))) {
            throw DataSourceOperationException.validation("数据源连接参数无效");
        }
        return normalized;
    }

    private static boolean allowedType(final String value) {
        return ALLOWED_SOURCE_TYPES.contains(value) || "ORACLE".equals(value);
    }

    private static Map<String, String> safeParameters(
            final String type, final Map<String, String> parameters) {
        // Null and empty maps both become an immutable empty map. More than 30 entries is rejected
        // before any per-key checks.
        if (parameters == null || parameters.isEmpty()) {
            return Map.of();
        }
        if (parameters.size() > 30) {
            throw DataSourceOperationException.validation("连接参数最多30项");
        }
        final var safe = new TreeMap<String, String>();
        parameters.forEach((key, value) -> {
            // The value is screened before trimming: null, longer than 512 characters, or
            // containing a key=value secret pattern anywhere all reject it.
            if (key == null || !PARAMETER_KEY.matcher(key).matches()
                    || !ALLOWED_CONNECTION_PARAMETERS.contains(key)
                    || SENSITIVE_PARAMETER.matcher(key).matches()
                    || value == null || value.length() > 512 || SENSITIVE_TEXT.matcher(value).find()) {
                throw DataSourceOperationException.validation("连接参数包含敏感值或格式无效");
            }
            final String normalized = value.trim();
            // Because && binds tighter than ||, this throws for any non-SQLSERVER type, or when
            // the value is "true" while useSsl's raw value is not exactly "true". For example,
            // SQLSERVER with useSsl "true" and trustServerCertificate "true" passes.
            if ("trustServerCertificate".equals(key)
                    && (!"SQLSERVER".equals(type) || "true".equals(normalized)
                    && !"true".equals(parameters.get("useSsl")))) {
                throw DataSourceOperationException.validation("信任服务器证书仅适用于启用加密的SQL Server连接");
            }
            if (!validParameterValue(key, normalized)) {
                throw DataSourceOperationException.validation("连接参数包含敏感值或格式无效");
            }
            // Dameng, SQL Server, Kingbase and Oracle each restrict the whitelist further. For
            // Dameng and Oracle, useSsl is allowed only as "false", and serverTimezone is refused
            // for all four.
            if ("DAMENG".equals(type) && ("serverTimezone".equals(key)
                    || "useSsl".equals(key) && !"false".equals(normalized))) {
                throw DataSourceOperationException.validation("达梦连接参数尚未通过验证");
            }
            if (Set.of("SQLSERVER", "KINGBASE").contains(type) && "serverTimezone".equals(key)) {
                throw DataSourceOperationException.validation("当前数据源连接参数不受支持");
            }
            if ("ORACLE".equals(type) && ("serverTimezone".equals(key)
                    || "useSsl".equals(key) && !"false".equals(normalized))) {
                throw DataSourceOperationException.validation("Oracle连接参数不受支持");
            }
            safe.put(key, normalized);
        });
        // The sorted TreeMap gives a deterministic key order, and the copy makes the result
        // immutable.
        return Map.copyOf(safe);
    }

    private static boolean validParameterValue(final String key, final String value) {
        return switch (key) {
            case "connectTimeoutMs" -> {
                try {
                    // The timeout is in milliseconds and must be within 1000 to 30000. "5000"
                    // passes, while "500" and "abc" both fail.
                    final int timeout = Integer.parseInt(value);
                    yield timeout >= 1000 && timeout <= 30_000;
                } catch (final NumberFormatException exception) {
                    yield false;
                }
            }
            case "useSsl", "trustServerCertificate" -> "true".equals(value) || "false".equals(value);
            case "serverTimezone" -> value.matches("[A-Za-z0-9_+./:-]{1,64}");
            // Unknown keys fail here too, which backs up the whitelist check done earlier.
            default -> false;
        };
    }

    private static char[] requirePassword(final char[] supplied, final boolean required) {
        // Works on a clone so the public wrappers can wipe the supplied array whatever happens
        // here.
        final char[] password = supplied == null ? null : supplied.clone();
        if (password == null || password.length == 0) {
            if (required) {
                throw DataSourceOperationException.validation("数据库密码必填");
            }
            return new char[0];
        }
        // More than 4096 characters, or any ISO control character such as a newline or NUL,
        // rejects the password. The clone is zeroed before the throw.
        if (password.length > MAX_PASSWORD_LENGTH || containsControl(password)) {
            Arrays.fill(password, '\0');
            throw DataSourceOperationException.validation("数据库密码格式无效");
        }
        return password;
    }

    private static boolean containsControl(final char[] value) {
        for (final char item : value) {
            if (Character.isISOControl(item)) {
                return true;
            }
        }
        return false;
    }

    private static String canonical(final Map<String, String> parameters) {
        if (parameters == null || parameters.isEmpty()) {
            return "";
        }
        final var value = new StringBuilder();
        // Copying into a TreeMap sorts the keys, so {b=2, a=1} and {a=1, b=2} both give "a=1",
        // record separator, "b=2", record separator.
        new TreeMap<>(parameters).forEach((key, item) ->
                value.append(key).append('=').append(item).append('\u001e'));
        return value.toString();
    }

    private static String normalizeCode(
            final String value, final String defaultValue, final String message) {
        // Blank input takes the default, which may be null; a null default then fails as invalid.
        final String normalized = isBlank(value) ? defaultValue : value.trim();
        if (normalized == null || !CODE.matcher(normalized).matches()) {
            throw DataSourceOperationException.validation(message);
        }
        return normalized;
    }

    private static String normalizeText(
            final String value, final String defaultValue, final int maxLength, final String message) {
        // Only the length is limited here, with no character pattern.
        final String normalized = isBlank(value) ? defaultValue : value.trim();
        if (normalized == null || normalized.isEmpty() || normalized.length() > maxLength) {
            throw DataSourceOperationException.validation(message);
        }
        return normalized;
    }

    private static String upper(final String value, final String defaultValue) {
        // Upper-cases with Locale.ROOT so the result does not depend on the platform's default
        // locale; " jdbc" becomes "JDBC".
        return (isBlank(value) ? defaultValue : value.trim()).toUpperCase(Locale.ROOT);
    }

    private static boolean isBlank(final String value) {
        return value == null || value.isBlank();
    }

    private static String safe(final String value) {
        return value == null ? "" : value.trim();
    }

    private static String sha256(final String value) {
        try {
            // Returns 64 lowercase hex characters over the UTF-8 bytes.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (final NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256不可用", exception);
        }
    }
}
