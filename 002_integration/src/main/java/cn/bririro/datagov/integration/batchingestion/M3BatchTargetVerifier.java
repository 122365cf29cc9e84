/*
 * Checks before a batch load that a database.table target on Doris or Hive exists and can take the
 * job's field mappings. verify and checkExistence validate the profile and names first, then open
 * a connection: Doris through a MySQL-protocol JDBC URL built by open, Hive through the injected
 * HiveJdbcRuntime with a hive2 URL. verify reads the table's columns and passes them to
 * compatible, which checks each mapping with sameType and baseType and reports only the first
 * problem it finds. checkExistence returns one EXISTS, MISSING or UNKNOWN item per requested
 * table. Failures come back as Result codes or UNKNOWN items rather than exceptions.
 */
package cn.bririro.datagov.integration.batchingestion;

import cn.bririro.datagov.integration.api.DataCollectionIntegrationService;
import cn.bririro.datagov.integration.api.datasource.BatchTargetExistenceService;
import cn.bririro.datagov.integration.api.datasource.DataSourceObjects;
import cn.bririro.datagov.integration.api.tablefile.TableFileIntegrationService;
import cn.bririro.datagov.integration.m2.HiveJdbcRuntime;
import cn.bririro.datagov.integration.m2.M2SecretReader;
import cn.bririro.datagov.integration.tablefile.DorisColumnMetadataReader;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Verifies that Doris or Hive batch target tables exist and are compatible with the field mappings. */
class M3BatchTargetVerifier {
    /**
     * Resolves the profile's secretRef into the connection password. When it is null, verify on
     * Hive and checkExistence answer with an unavailable result, and the Doris path of verify
     * fails inside open and is caught there.
     */
    private final M2SecretReader secrets;
    /**
     * Optional Hive connection runner; when null, every Hive request is answered as unavailable
     * rather than attempted.
     */
    private final HiveJdbcRuntime hive;

    /**
     * Builds a verifier without Hive support, so Hive targets are always reported as unavailable.
     */
    M3BatchTargetVerifier(M2SecretReader secrets) {
        this(secrets, null);
    }

    M3BatchTargetVerifier(M2SecretReader secrets, HiveJdbcRuntime hive) {
        this.secrets = secrets;
        this.hive = hive;
    }

    /**
     * Returns supported=true only when the target table's columns fit every mapping. Connection or
     * driver failures give retryable results; bad input, a missing table, denied access and field
     * mismatches do not.
     */
    Result verify(DataCollectionIntegrationService.StorageExecutionProfile profile,
            DataCollectionIntegrationService.BatchExecutionSnapshot snapshot) {
        // Guard order matters: the target must look like exactly one database.table pair before
        // the split below, which then always yields two parts. The mapping count must be between 1
        // and 500, and the port between 1 and 65535.
        if (profile == null || snapshot == null || snapshot.targetObject() == null
                || !snapshot.targetObject().matches("[A-Za-z_][A-Za-z0-9_$]{0,127}\\.[A-Za-z_][A-Za-z0-9_$]{0,127}")
                || !Set.of("DORIS", "HIVE").contains(profile.resourceType())
                || profile.endpointHost() == null || !profile.endpointHost().matches("[A-Za-z0-9.-]{1,253}")
                || profile.endpointPort() < 1 || profile.endpointPort() > 65_535
                || snapshot.mappings() == null || snapshot.mappings().isEmpty() || snapshot.mappings().size() > 500) {
            return rejected("BATCH_TARGET_PROFILE_INVALID", "目标访问配置不完整，请重新选择目标资源");
        }
        String[] object = snapshot.targetObject().split("\\.");
        // The database half must equal the authorised external space, so a profile cannot be used
        // to read another database.
        if (profile.spaceId() == null || !object[0].equals(profile.externalSpaceId())) {
            return rejected("BATCH_TARGET_PROFILE_INVALID", "目标数据库与授权空间不一致");
        }
        if ("HIVE".equals(profile.resourceType())) {
            // Unlike the Doris failures below, this is retryable, because the missing pieces are
            // connection infrastructure rather than bad input.
            if (hive == null || secrets == null) {
                return new Result(false, true, "BATCH_TARGET_UNAVAILABLE", "Hive目标表暂不可查询，请检查目标资源连接后重新校验");
            }
            try {
                // The database is placed in the URL path, and ssl=true is appended only when the
                // profile enables TLS.
                String url = "jdbc:hive2://" + profile.endpointHost() + ":" + profile.endpointPort() + "/"
                        + object[0] + (profile.tlsEnabled() ? ";ssl=true" : "");
                // The lambda runs while the connection is open, so columns are read and judged
                // with Hive rules (case-insensitive names, larger VARCHAR limit) before the
                // connection is released.
                return hive.withConnection(url, profile.serviceAccount(), secrets.resolve(profile.secretRef()),
                        connection -> compatible(readHive(connection, object[0], object[1]), snapshot, "HIVE"));
            } catch (SQLException | RuntimeException exception) {
                // Hive failures are not split by error code, so a missing Hive table also ends
                // here as retryable unavailable, not as BATCH_TARGET_TABLE_MISSING.
                return new Result(false, true, "BATCH_TARGET_UNAVAILABLE",
                        "Hive目标表暂不可查询，请检查目标资源连接后重新校验");
            }
        }
        try (Connection connection = open(profile)) {
            return compatible(DorisColumnMetadataReader.read(connection, object[0], object[1]), snapshot, "DORIS");
        } catch (SQLException exception) {
            // Error 1146 or SQLState 42S02 means the table does not exist, which retrying cannot
            // fix, so the result is not retryable.
            if (exception.getErrorCode() == 1_146 || "42S02".equals(exception.getSQLState())) {
                return rejected("BATCH_TARGET_TABLE_MISSING", "目标表不存在，请先在表文件管理中创建或选择已有目标表");
            }
            // These four error codes are treated as permission failures, also not retryable.
            if (Set.of(1_044, 1_045, 1_142, 1_143).contains(exception.getErrorCode())) {
                return rejected("BATCH_TARGET_ACCESS_DENIED", "目标表访问被拒绝，请检查目标资源账号权限");
            }
            // Any other SQL failure, for example a timeout, is treated as a passing connection
            // problem and marked retryable.
            return new Result(false, true, "BATCH_TARGET_UNAVAILABLE", "目标表暂不可查询，请检查目标资源连接后重新校验");
        } catch (RuntimeException exception) {
            return new Result(false, true, "BATCH_TARGET_UNAVAILABLE", "目标表暂不可查询，请检查目标资源连接后重新校验");
        }
    }

    /**
     * Answers in the same order as targetObjects with one item each. Invalid input, a null secret
     * reader or a connection failure turns every item UNKNOWN, while a failed query for one table
     * marks only that item UNKNOWN.
     */
    List<BatchTargetExistenceService.Item> checkExistence(
            DataCollectionIntegrationService.StorageExecutionProfile profile, List<String> targetObjects) {
        // Stricter than verify: it also needs a positive resource and space id, a non-blank
        // account and secret reference, at most 50 targets, and no '$' in the database name.
        if (!validExistenceProfile(profile) || targetObjects == null || targetObjects.isEmpty()
                || targetObjects.size() > 50 || targetObjects.stream().anyMatch(object -> !validTarget(profile, object))) {
            return unknown(targetObjects, "目标表标识或目标访问配置无效，请重新选择目标资源");
        }
        if (secrets == null) {
            return unknown(targetObjects, "目标连接暂不可用，请稍后重新检查");
        }
        try {
            if ("HIVE".equals(profile.resourceType())) {
                if (hive == null) {
                    return unknown(targetObjects, "Hive目标连接暂不可用，请稍后重新检查");
                }
                // Unlike verify, the URL uses the profile's external space, which validTarget has
                // already required to equal every target's database.
                String url = "jdbc:hive2://" + profile.endpointHost() + ":" + profile.endpointPort() + "/"
                        + profile.externalSpaceId() + (profile.tlsEnabled() ? ";ssl=true" : "");
                return hive.withConnection(url, profile.serviceAccount(), secrets.resolve(profile.secretRef()),
                        connection -> hiveExistence(connection, targetObjects));
            }
            try (Connection connection = open(profile)) {
                // Read-only mode and the network timeout are set before any query, so a stalled
                // server cannot hold the check open indefinitely.
                connection.setReadOnly(true);
                setNetworkTimeoutIfSupported(connection);
                return dorisExistence(connection, targetObjects);
            }
        } catch (SQLException | RuntimeException exception) {
            // An error while opening or preparing makes every target UNKNOWN, since no lookup
            // could be trusted.
            return unknown(targetObjects, "目标连接或权限暂不可用，无法确认目标表是否存在");
        }
    }

    /**
     * Looks up each name in information_schema.tables, counting only 'BASE TABLE' rows, so a view
     * of the same name reads as MISSING.
     */
    private static List<BatchTargetExistenceService.Item> dorisExistence(Connection connection, List<String> targetObjects)
            throws SQLException {
        String sql = "SELECT 1 FROM information_schema.tables WHERE table_schema=? AND table_name=? "
                + "AND table_type='BASE TABLE' LIMIT 1";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            // One prepared statement is reused for all targets; each query is capped at 5 seconds
            // and one row, because only presence matters.
            statement.setQueryTimeout(5);
            statement.setMaxRows(1);
            List<BatchTargetExistenceService.Item> result = new ArrayList<>();
            for (String targetObject : targetObjects) {
                // validTarget has already allowed exactly one dot, so object always holds database
                // and table.
                String[] object = targetObject.split("\\.", -1);
                try {
                    statement.clearParameters();
                    statement.setString(1, object[0]);
                    statement.setString(2, object[1]);
                    try (ResultSet rows = statement.executeQuery()) {
                        result.add(existence(targetObject, rows.next()));
                    }
                } catch (SQLException exception) {
                    // A failed lookup marks only this target UNKNOWN and the loop goes on to the
                    // next name.
                    result.add(unknown(targetObject, "目标表暂不可查询，请检查连接或读取权限"));
                }
            }
            // The copy is unmodifiable and keeps the input order.
            return List.copyOf(result);
        }
    }

    private static List<BatchTargetExistenceService.Item> hiveExistence(Connection connection,
            List<String> targetObjects) throws SQLException {
        // The timeout is set here because the Hive connection comes from the runtime and not from
        // open.
        setNetworkTimeoutIfSupported(connection);
        List<BatchTargetExistenceService.Item> result = new ArrayList<>();
        for (String targetObject : targetObjects) {
            String[] object = targetObject.split("\\.", -1);
            try {
                // getTables treats the schema and table arguments as search patterns, where an
                // underscore matches any character, so a returned row only counts when its
                // TABLE_SCHEM and TABLE_NAME equal the requested names exactly, ignoring case as
                // Hive does.
                try (ResultSet rows = connection.getMetaData().getTables(null, object[0], object[1], null)) {
                    boolean exists = false;
                    while (rows.next()) {
                        if (object[1].equalsIgnoreCase(rows.getString("TABLE_NAME"))
                                && object[0].equalsIgnoreCase(rows.getString("TABLE_SCHEM"))) {
                            exists = true;
                            break;
                        }
                    }
                    // A table seen only through pattern matches of other names counts as MISSING.
                    result.add(existence(targetObject, exists));
                }
            } catch (SQLException exception) {
                // As on Doris, one failed metadata call makes only that item UNKNOWN.
                result.add(unknown(targetObject, "目标表暂不可查询，请检查连接或读取权限"));
            }
        }
        return List.copyOf(result);
    }

    /**
     * Best effort: a 5-second network timeout whose abort task runs on the calling thread; drivers
     * that refuse it just go without one.
     */
    private static void setNetworkTimeoutIfSupported(Connection connection) {
        try {
            connection.setNetworkTimeout(Runnable::run, 5_000);
        } catch (SQLException | UnsupportedOperationException ignored) {
            // Optional driver capability.
        }
    }

    /**
     * Maps a boolean lookup result to an EXISTS or MISSING item with a fixed message.
     */
    private static BatchTargetExistenceService.Item existence(String targetObject, boolean exists) {
        return new BatchTargetExistenceService.Item(targetObject,
                exists ? BatchTargetExistenceService.State.EXISTS : BatchTargetExistenceService.State.MISSING,
                exists ? "目标表已存在" : "目标表不存在");
    }

    /**
     * A null list gives an empty result, because there are no names to report against.
     */
    private static List<BatchTargetExistenceService.Item> unknown(List<String> targets, String reason) {
        if (targets == null) {
            return List.of();
        }
        return targets.stream().map(target -> unknown(target, reason)).toList();
    }

    private static BatchTargetExistenceService.Item unknown(String target, String reason) {
        return new BatchTargetExistenceService.Item(target, BatchTargetExistenceService.State.UNKNOWN, reason);
    }

    /**
     * Needs both ids positive, a DORIS or HIVE type, a plain database identifier, a host of up to
     * 253 letters, digits, dots or dashes, a port in range, and non-blank credentials.
     */
    private static boolean validExistenceProfile(
            DataCollectionIntegrationService.StorageExecutionProfile profile) {
        return profile != null && profile.resourceId() > 0 && profile.spaceId() != null && profile.spaceId() > 0
                && Set.of("DORIS", "HIVE").contains(profile.resourceType())
                && profile.externalSpaceId() != null && profile.externalSpaceId().matches("[A-Za-z_][A-Za-z0-9_]{0,127}")
                && profile.endpointHost() != null && profile.endpointHost().matches("[A-Za-z0-9.-]{1,253}")
                && profile.endpointPort() > 0 && profile.endpointPort() <= 65_535
                && profile.serviceAccount() != null && !profile.serviceAccount().isBlank()
                && profile.secretRef() != null && !profile.secretRef().isBlank();
    }

    /**
     * Accepts exactly one dot, with the table part allowed a '$' and the database part not. For
     * example "sales.orders" passes when the external space is "sales".
     */
    private static boolean validTarget(
            DataCollectionIntegrationService.StorageExecutionProfile profile, String targetObject) {
        if (targetObject == null || !targetObject.matches("[A-Za-z_][A-Za-z0-9_]{0,127}\\.[A-Za-z_][A-Za-z0-9_$]{0,127}")) {
            return false;
        }
        // The qualified database must be the database authorised for this space and resource.
        return targetObject.substring(0, targetObject.indexOf('.')).equals(profile.externalSpaceId());
    }

    /**
     * Reads column metadata through getColumns with the "%" column pattern for every column and
     * turns each matching row into a DirectoryColumn.
     */
    private static List<TableFileIntegrationService.DirectoryColumn> readHive(Connection connection,
            String database, String table) throws SQLException {
        List<TableFileIntegrationService.DirectoryColumn> columns = new ArrayList<>();
        try (ResultSet rows = connection.getMetaData().getColumns(null, database, table, "%")) {
            while (rows.next()) {
                String name = rows.getString("COLUMN_NAME");
                String type = rows.getString("TYPE_NAME");
                // COLUMN_SIZE and DECIMAL_DIGITS serve as precision and scale; getInt gives 0 when
                // the driver reports SQL NULL.
                int precision = rows.getInt("COLUMN_SIZE");
                int scale = rows.getInt("DECIMAL_DIGITS");
                int nullable = rows.getInt("NULLABLE");
                // Rows without a column name are skipped, as are rows of other tables that the
                // search patterns matched, since an underscore there matches any character.
                if (name != null && database.equalsIgnoreCase(rows.getString("TABLE_SCHEM"))
                        && table.equalsIgnoreCase(rows.getString("TABLE_NAME"))) {
                    // Nullability has three states: unknown becomes null, which compatible rejects
                    // as UNKNOWN_METADATA; columnNullable becomes true; anything else becomes
                    // false.
                    columns.add(new TableFileIntegrationService.DirectoryColumn(name, type, precision, scale,
                            nullable == DatabaseMetaData.columnNullableUnknown ? null
                                    : nullable == DatabaseMetaData.columnNullable));
                }
            }
        }
        return List.copyOf(columns);
    }

    /**
     * Opens Doris over the MySQL protocol with no default database, so callers pass the schema
     * explicitly. Connect times out after 3 seconds and reads after 5.
     */
    Connection open(
            DataCollectionIntegrationService.StorageExecutionProfile profile) throws SQLException {
        // TLS profiles use VERIFY_IDENTITY, which checks the server certificate and host name;
        // otherwise SSL is switched off.
        String url = "jdbc:mysql://" + profile.endpointHost() + ":" + profile.endpointPort() + "/?"
                + "sslMode=" + (profile.tlsEnabled() ? "VERIFY_IDENTITY" : "DISABLED") + "&connectTimeout=3000&socketTimeout=5000&serverTimezone=UTC";
        return DriverManager.getConnection(url, profile.serviceAccount(), secrets.resolve(profile.secretRef()));
    }

    /**
     * Shortcut that applies Doris rules: case-sensitive column names and a VARCHAR limit of 65533.
     */
    static Result compatible(List<TableFileIntegrationService.DirectoryColumn> metadata,
            DataCollectionIntegrationService.BatchExecutionSnapshot snapshot) {
        return compatible(metadata, snapshot, "DORIS");
    }

    /**
     * Returns the first problem found, in this order: unreadable metadata, unmapped or duplicated
     * targets and type mismatches in mapping order, then required columns left unmapped.
     */
    static Result compatible(List<TableFileIntegrationService.DirectoryColumn> metadata,
            DataCollectionIntegrationService.BatchExecutionSnapshot snapshot,
            String engine) {
        // Metadata must list 1 to 128 columns; an empty list usually means nothing could be read.
        if (metadata == null || metadata.isEmpty() || metadata.size() > 128) {
            return rejected("BATCH_TARGET_UNAVAILABLE", "目标字段结构暂不可读取，请重新读取结构");
        }
        boolean hive = "HIVE".equals(engine);
        Map<String, TableFileIntegrationService.DirectoryColumn> columns = new HashMap<>();
        for (TableFileIntegrationService.DirectoryColumn column : metadata) {
            // Two columns with the same key, such as "Id" and "id" under Hive, make the structure
            // ambiguous, so it is rejected.
            if (column == null || column.name() == null
                    || columns.put(fieldKey(column.name(), hive), column) != null) {
                return rejected("BATCH_TARGET_UNAVAILABLE", "目标字段结构不完整，请重新读取结构");
            }
        }
        // Holds the keys of columns already used by a mapping, so two mappings cannot write one
        // column.
        Set<String> selected = new HashSet<>();
        for (DataCollectionIntegrationService.BatchFieldExecution mapping : snapshot.mappings()) {
            if (mapping == null) {
                return rejected("BATCH_TARGET_PROFILE_INVALID", "字段映射不完整，请重新匹配字段");
            }
            // A null targetField finds no column and is reported as MISSING_COLUMN.
            TableFileIntegrationService.DirectoryColumn column = columns.get(fieldKey(mapping.targetField(), hive));
            if (column == null) {
                return mismatch(mapping.targetField(), mapping.targetType(), "MISSING",
                        DataCollectionIntegrationService.TargetFieldReason.MISSING_COLUMN);
            }
            if (!selected.add(fieldKey(column.name(), hive))) {
                return mismatch(column.name(), mapping.targetType(), column.nativeType(),
                        DataCollectionIntegrationService.TargetFieldReason.DUPLICATE_TARGET);
            }
            // Unknown type or nullability fails before the type test, so the reason below can tell
            // missing metadata from a real mismatch.
            if (column.nativeType() == null || column.nullable() == null
                    || !sameType(mapping.targetType(), column.nativeType(), column.precision(), column.scale(),
                    engine)) {
                String wanted = mapping.targetType() == null ? "" : mapping.targetType().toUpperCase(Locale.ROOT);
                // Picks the most specific reason. For example, declared DECIMAL(10,2) against a
                // DECIMAL column gives DECIMAL_PRECISION, VARCHAR(300) against VARCHAR(255) gives
                // CHARACTER_LENGTH, and INT against STRING gives TYPE_MISMATCH.
                DataCollectionIntegrationService.TargetFieldReason reason = column.nativeType() == null
                        || column.nullable() == null
                                ? DataCollectionIntegrationService.TargetFieldReason.UNKNOWN_METADATA
                                : wanted.startsWith("DECIMAL(")
                                        && column.nativeType().toUpperCase(Locale.ROOT).startsWith("DECIMAL")
                                ? DataCollectionIntegrationService.TargetFieldReason.DECIMAL_PRECISION
                                : wanted.matches("(?:CHAR|VARCHAR)\\([0-9]+\\)")
                                        && Set.of("CHAR", "VARCHAR").contains(baseType(column.nativeType()))
                                ? DataCollectionIntegrationService.TargetFieldReason.CHARACTER_LENGTH
                                : DataCollectionIntegrationService.TargetFieldReason.TYPE_MISMATCH;
                return mismatch(column.name(), mapping.targetType(), column.nativeType(), reason);
            }
        }
        // Each column with no mapping must be known to be nullable. A NOT NULL column, or one with
        // unknown nullability, would get no value from the load.
        for (TableFileIntegrationService.DirectoryColumn column : metadata) {
            if (!selected.contains(fieldKey(column.name(), hive)) && !Boolean.TRUE.equals(column.nullable())) {
                return mismatch(column.name(), "MISSING", column.nativeType(),
                        DataCollectionIntegrationService.TargetFieldReason.MISSING_COLUMN);
            }
        }
        // Only a full pass is supported=true; no error code, summary or field issue is set.
        return new Result(true, false, null, null);
    }

    /**
     * Lowercases only under case-insensitive rules; otherwise it returns the name unchanged,
     * including null.
     */
    private static String fieldKey(String value, boolean caseInsensitive) {
        return value == null || !caseInsensitive ? value : value.toLowerCase(Locale.ROOT);
    }

    /**
     * Doris-rule shortcut of the five-argument overload.
     */
    static boolean sameType(String declared, String actual, int precision, int scale) {
        return sameType(declared, actual, precision, scale, "DORIS");
    }

    /**
     * Reports whether a mapping's declared type can be written into a column whose native type,
     * precision and scale came from metadata. The checks run as follows: grammar, supported native
     * base type, native size limits, a separate date-time path, base-type compatibility, then
     * declared sizes.
     */
    static boolean sameType(String declared, String actual, int precision, int scale, String engine) {
        if (declared == null || actual == null) {
            return false;
        }
        boolean hive = "HIVE".equals(engine);
        // Case and spaces are ignored, so "decimal(10, 2)" and "DECIMAL(10,2)" compare the same.
        String wanted = declared.toUpperCase(Locale.ROOT).replace(" ", "");
        String nativeType = actual.toUpperCase(Locale.ROOT).replace(" ", "");
        // A name of letters and digits with an optional (n) or (n,m) of up to nine digits each;
        // anything else, such as ARRAY<INT>, is rejected.
        String typeGrammar = "[A-Z][A-Z0-9]*(?:\\([0-9]{1,9}(?:,[0-9]{1,9})?\\))?";
        if (!wanted.matches(typeGrammar) || !nativeType.matches(typeGrammar)) {
            return false;
        }
        String base = baseType(wanted);
        String found = baseType(nativeType);
        // Native types outside this list are never compatible, whatever the declared type is.
        if (!Set.of("BOOLEAN", "TINYINT", "SMALLINT", "INT", "BIGINT", "FLOAT", "DOUBLE", "DECIMAL",
                "STRING", "VARCHAR", "CHAR", "DATE", "DATETIME").contains(found)) {
            return false;
        }
        // Native character columns must report a usable length: 1..255 for CHAR, and for VARCHAR
        // up to 65535 on Hive or 65533 elsewhere.
        if (Set.of("CHAR", "VARCHAR").contains(found)) {
            int maximum = "CHAR".equals(found) ? 255 : hive ? 65_535 : 65_533;
            if (precision < 1 || precision > maximum) {
                return false;
            }
        }
        // Native decimals need precision 1..38 and a scale between 0 and that precision.
        if ("DECIMAL".equals(found) && (precision < 1 || precision > 38 || scale < 0 || scale > precision)) {
            return false;
        }
        // Date-time types are decided here by fractional-second precision alone and return before
        // the base-type check below. Negative values from temporalPrecision mean it could not work
        // out a precision.
        if ("DATETIME".equals(found) || "DATETIME".equals(base)) {
            int requested = DataSourceObjects.temporalPrecision(wanted);
            int observed = DataSourceObjects.temporalPrecision(nativeType);
            if (requested < 0 || observed < 0 || scale < 0) {
                return false;
            }
            // If the native type states a precision, the reported scale must match it and stay
            // within 6 digits.
            boolean explicitNativePrecision = nativeType.contains("(");
            if (explicitNativePrecision && (scale > 6 || scale != observed)) {
                return false;
            }
            // Non-Hive targets accept at most microsecond (6) scale.
            if (!hive && scale > 6) {
                return false;
            }
            // Without an explicit native precision, non-Hive capacity also considers the reported scale.
            int capacity = !explicitNativePrecision && !hive ? Math.max(observed, scale) : observed;
            return capacity >= requested;
        }
        // Widening is allowed only toward text: VARCHAR into STRING, and CHAR into VARCHAR or
        // STRING.
        boolean matches = base.equals(found)
                || ("VARCHAR".equals(base) && "STRING".equals(found))
                || ("CHAR".equals(base) && Set.of("VARCHAR", "STRING").contains(found));
        if (!matches) {
            return false;
        }
        // Declared decimal precision and character lengths must fit within the target column.
        if (wanted.matches("DECIMAL\\([0-9]+,[0-9]+\\)")) {
            // "DECIMAL(" is 8 characters long, so this substring holds "p,s". For example
            // DECIMAL(10,2) into a DECIMAL(12,4) column passes (2<=4 and 8<=8), but into
            // DECIMAL(10,4) it fails because 8 integer digits exceed 6.
            String[] sizes = wanted.substring(8, wanted.length() - 1).split(",");
            int targetPrecision = Integer.parseInt(sizes[0]);
            int targetScale = Integer.parseInt(sizes[1]);
            return targetPrecision >= 1 && targetPrecision <= 38 && targetScale >= 0
                    && targetScale <= targetPrecision && targetScale <= scale
                    && targetPrecision - targetScale <= precision - scale;
        }
        // A declared length must be legal and fit the column: VARCHAR(64) fits a column of length
        // 128, and any length fits STRING.
        if (wanted.matches("(?:VARCHAR|CHAR)\\([0-9]+\\)")) {
            int length = Integer.parseInt(wanted.substring(wanted.indexOf('(') + 1, wanted.length() - 1));
            int maximum = wanted.startsWith("CHAR(") ? 255 : hive ? 65_535 : 65_533;
            return length >= 1 && length <= maximum
                    && ("STRING".equals(found) || length <= precision);
        }
        // A bare DECIMAL or any other sized declaration is not accepted here.
        return !"DECIMAL".equals(base)
                && (!wanted.contains("(") || "DATETIME(0)".equals(wanted) || "TIMESTAMP(0)".equals(wanted));
    }

    /**
     * Reduces a type to its name before any space or parenthesis and merges engine aliases. For
     * example "decimalv3(10,2)" gives DECIMAL and "TIMESTAMP" gives DATETIME.
     */
    private static String baseType(String type) {
        String uppercase = type.toUpperCase(Locale.ROOT);
        return switch (uppercase.replaceAll("[ (].*", "")) {
            case "BOOL" -> "BOOLEAN";
            case "INTEGER" -> "INT";
            case "TEXT", "LONGTEXT" -> "STRING";
            case "DATEV2" -> "DATE";
            case "TIMESTAMP", "DATETIMEV2" -> "DATETIME";
            case "DECIMALV2", "DECIMALV3" -> "DECIMAL";
            default -> type.toUpperCase(Locale.ROOT).replaceAll("[ (].*", "");
        };
    }

    /**
     * Builds a non-retryable mapping-mismatch result. It uses the issue's own summary, or a
     * general message when that summary is null.
     */
    private static Result mismatch(String field, String declared, String actual,
            DataCollectionIntegrationService.TargetFieldReason reason) {
        DataCollectionIntegrationService.TargetFieldIssue issue =
                new DataCollectionIntegrationService.TargetFieldIssue(field, declared, actual, reason);
        String summary = issue.safeSummary();
        return new Result(false, false, "BATCH_TARGET_MAPPING_MISMATCH", summary == null
                ? "目标字段结构不兼容，请重新读取并匹配字段" : summary, issue);
    }

    /**
     * Non-retryable failure with no field detail.
     */
    private static Result rejected(String code, String summary) {
        return new Result(false, false, code, summary);
    }

    /**
     * supported is true only for a compatible target. retryable marks connection-side failures
     * that a later attempt may clear, and fieldIssue is set only for mapping mismatches.
     */
    record Result(boolean supported, boolean retryable, String errorCode, String errorSummary,
                  DataCollectionIntegrationService.TargetFieldIssue fieldIssue) {
        /**
         * Convenience constructor for results with no field issue.
         */
        Result(boolean supported, boolean retryable, String errorCode, String errorSummary) {
            this(supported, retryable, errorCode, errorSummary, null);
        }
    }
}
