/*
 * Turns TableFileIntegrationService command records into SQL text and JDBC URLs for Hive and
 * Doris, checking every identifier, type, comment, literal, location and connection profile before
 * it is concatenated. Any failed check throws IllegalArgumentException carrying a short code
 * string. create and externalObjectId both run requireCreate first, and create then picks view,
 * Hive or Doris rendering. schema and characterWiden build ALTER statements, the dorisIndexes
 * family builds index DDL, preview builds a bounded SELECT and jdbcUrl builds the URL. The only
 * fields are static constant patterns and sets, so calls share no state and need no set order.
 */
package cn.bririro.datagov.integration.tablefile;

import cn.bririro.datagov.integration.api.tablefile.TableFileIntegrationService;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
class TableFileSqlPolicy {
    /**
     * Accepts a letter or underscore followed by up to 127 more word characters, so 1 to 128 ASCII
     * characters. It also screens service account names. Because backticks and quotes can never
     * match, wrapping a matched value in backticks or single quotes cannot end the quoted text
     * early.
     */
    private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_]{0,127}");
    /**
     * Host is 1 to 253 characters: a single alphanumeric, or alphanumerics at both ends with
     * letters, digits, dots and hyphens between. For example "db-1.local" passes and "-db" fails.
     * Colons never match, so bracketed IPv6 literals are rejected.
     */
    private static final Pattern HOST = Pattern.compile("[A-Za-z0-9](?:[A-Za-z0-9.-]{0,251}[A-Za-z0-9])?");
    private static final Set<String> LOCATION_SCHEMES = Set.of("hdfs", "s3", "s3a", "oss");

    /**
     * Always returns a single statement. requireCreate has already checked every name, type and
     * comment, so rendering below only repeats checks through quoted. Any engine value other than
     * HIVE takes the Doris branch.
     */
    List<String> create(TableFileIntegrationService.CreateCommand command) {
        requireCreate(command);
        String target = qualified(command.connection().engineType(), command.catalogName(), command.namespaceName(), command.objectName());
        if (command.objectType() == TableFileIntegrationService.ObjectType.VIEW
                || command.objectType() == TableFileIntegrationService.ObjectType.MATERIALIZED_VIEW) {
            String kind = command.objectType() == TableFileIntegrationService.ObjectType.VIEW ? "VIEW" : "MATERIALIZED VIEW";
            // Projection columns were already validated in requireCreate; quoted checks them again
            // as it wraps each one in backticks.
            String projection = command.viewSpec().projectionColumns().stream().map(this::quoted).collect(Collectors.joining(", "));
            String source = qualified(command.connection().engineType(), command.viewSpec().sourceCatalog(),
                    command.viewSpec().sourceNamespace(), command.viewSpec().sourceObject());
            return List.of("CREATE " + kind + " " + target + " AS SELECT " + projection + " FROM " + source);
        }
        return List.of(command.connection().engineType() == TableFileIntegrationService.EngineType.HIVE
                ? createHive(command, target)
                : createDoris(command, target));
    }

    /**
     * Joins catalog, namespace and object with dots and no quoting, keeping the catalog even for
     * Hive; for example internal, sales, orders gives "internal.sales.orders". Each part matched
     * IDENTIFIER, so no part can hold a dot and the id splits back unambiguously.
     */
    String externalObjectId(TableFileIntegrationService.CreateCommand command) {
        requireCreate(command);
        return command.catalogName() + "." + command.namespaceName() + "." + command.objectName();
    }

    /**
     * Validates connection and names, rejects views, then dispatches on changeType. Any change
     * type other than ADD_NULLABLE_COLUMN or RENAME_COLUMN falls through to the type-change branch
     * at the end.
     */
    List<String> schema(TableFileIntegrationService.SchemaCommand command) {
        requireConnection(command.connection().endpointHost(), command.connection().endpointPort(), command.connection().serviceAccount());
        String target = qualified(command.connection().engineType(), command.catalogName(), command.namespaceName(), command.objectName());
        identifier(command.columnName());
        if (command.objectType() == TableFileIntegrationService.ObjectType.VIEW
                || command.objectType() == TableFileIntegrationService.ObjectType.MATERIALIZED_VIEW) {
            throw new IllegalArgumentException("VIEW_SCHEMA_UNSUPPORTED");
        }
        if (command.changeType() == TableFileIntegrationService.SchemaChangeType.ADD_NULLABLE_COLUMN) {
            // Hive columns are nullable by default, so only the Doris form appends an explicit
            // NULL.
            String definition = quoted(command.columnName()) + " " + (command.connection().engineType() == TableFileIntegrationService.EngineType.HIVE
                    ? hiveType(command.targetType(), command.precision(), command.scale()) : type(command.targetType(), command.precision(), command.scale()));
            return List.of(command.connection().engineType() == TableFileIntegrationService.EngineType.HIVE
                    ? "ALTER TABLE " + target + " ADD COLUMNS (" + definition + ")"
                    : "ALTER TABLE " + target + " ADD COLUMN " + definition + " NULL");
        }
        if (command.changeType() == TableFileIntegrationService.SchemaChangeType.RENAME_COLUMN) {
            // The new name is checked before the engine test, so an invalid name reports
            // IDENTIFIER_INVALID even on Hive.
            identifier(command.newName());
            if (command.connection().engineType() == TableFileIntegrationService.EngineType.HIVE) {
                // Hive renames a column only through CHANGE COLUMN, which restates the column
                // type, and this branch has no type to restate.
                throw new IllegalArgumentException("HIVE_RENAME_REQUIRES_TYPE");
            }
            return List.of("ALTER TABLE " + target + " RENAME COLUMN " + quoted(command.columnName()) + " " + quoted(command.newName()));
        }
        // Hive CHANGE COLUMN takes old and new names, so the same name is written twice to keep
        // it; Doris MODIFY COLUMN names it once and is kept nullable with NULL.
        String widened = command.connection().engineType() == TableFileIntegrationService.EngineType.HIVE
                ? hiveType(command.targetType(), command.precision(), command.scale())
                : type(command.targetType(), command.precision(), command.scale());
        return List.of(command.connection().engineType() == TableFileIntegrationService.EngineType.HIVE
                ? "ALTER TABLE " + target + " CHANGE COLUMN " + quoted(command.columnName()) + " " + quoted(command.columnName()) + " " + widened
                : "ALTER TABLE " + target + " MODIFY COLUMN " + quoted(command.columnName()) + " " + widened + " NULL");
    }

    /**
     * Runs schema only for its checks and discards its statements, then allows only a Doris
     * WIDEN_TYPE to CHAR or VARCHAR. It writes the full column definition with key flag,
     * nullability, default and comment. The target is the backticked namespace plus
     * dorisDdlTarget's bare object, so the catalog must be "internal".
     */
    String characterWiden(TableFileIntegrationService.SchemaCommand command, boolean nullable, boolean key,
                          String defaultValue, String comment) {
        schema(command);
        if (command.connection().engineType() != TableFileIntegrationService.EngineType.DORIS
                || command.changeType() != TableFileIntegrationService.SchemaChangeType.WIDEN_TYPE
                || !Set.of(TableFileIntegrationService.ColumnType.CHAR, TableFileIntegrationService.ColumnType.VARCHAR)
                .contains(command.targetType())) {
            throw new IllegalArgumentException("CHARACTER_WIDEN_INVALID");
        }
        // No default and nullable gives " DEFAULT NULL"; no default and NOT NULL gives nothing; a
        // value such as n/a gives " DEFAULT 'n/a'".
        String defaultClause = defaultValue == null
                ? nullable ? " DEFAULT NULL" : ""
                : " DEFAULT " + characterLiteral(defaultValue);
        return "ALTER TABLE " + quoted(command.namespaceName()) + "."
                + dorisDdlTarget(command.catalogName(), command.namespaceName(), command.objectName())
                + " MODIFY COLUMN " + quoted(command.columnName()) + " "
                + type(command.targetType(), command.precision(), command.scale())
                + (key ? " KEY" : "") + (nullable ? " NULL" : " NOT NULL")
                + defaultClause + columnComment(comment);
    }

    /**
     * Length counts UTF-16 units up to 4096. Quotes, backslashes, control and format characters
     * are rejected because the value is placed inside single quotes unescaped.
     */
    private static String characterLiteral(String value) {
        if (value.length() > 4096 || value.codePoints().anyMatch(c -> c == '\'' || c == '"' || c == '\\'
                || Character.isISOControl(c) || Character.getType(c) == Character.FORMAT)) {
            throw new IllegalArgumentException("COLUMN_DEFAULT_UNSUPPORTED");
        }
        return "'" + value + "'";
    }

    /**
     * The target is resolved before the empty check, so a non-internal catalog throws even when no
     * indexes are given. The type is upper-cased, so "inverted" is accepted and written as
     * INVERTED. Each index yields its own CREATE INDEX statement.
     */
    List<String> dorisIndexes(String catalog, String namespace, String object, List<TableFileIntegrationService.Index> indexes) {
        String target = dorisDdlTarget(catalog, namespace, object);
        if (indexes == null || indexes.isEmpty()) {
            return List.of();
        }
        List<String> sql = new ArrayList<>();
        Set<String> names = new HashSet<>();
        for (TableFileIntegrationService.Index index : indexes) {
            identifier(index.name());
            String type = index.type() == null ? "" : index.type().toUpperCase(Locale.ROOT);
            if (!Set.of("INVERTED").contains(type) || index.columns() == null || index.columns().isEmpty()) {
                throw new IllegalArgumentException("DORIS_INDEX_TYPE_UNSUPPORTED");
            }
            // names.add runs first so a repeated index name fails regardless of its columns. The
            // null check comes before the distinct count so toLowerCase never meets a null.
            // Columns "a" and "A" count as duplicates.
            if (!names.add(index.name().toLowerCase(Locale.ROOT))
                    || index.columns().stream().anyMatch(column -> column == null || !IDENTIFIER.matcher(column).matches())
                    || index.columns().stream().map(String::toLowerCase).distinct().count() != index.columns().size()) {
                throw new IllegalArgumentException("DORIS_INDEX_INVALID");
            }
            String columns = index.columns().stream().map(this::quoted).collect(Collectors.joining(", "));
            sql.add("CREATE INDEX " + quoted(index.name()) + " ON " + target + " (" + columns + ") USING " + type);
        }
        return List.copyOf(sql);
    }

    /**
     * Uses the plain three-part form with no check that the catalog is internal, unlike the DDL
     * helpers.
     */
    String dorisShowIndexes(String catalog, String namespace, String object) {
        return "SHOW INDEX FROM " + qualified(catalog, namespace, object);
    }

    String dorisBuildIndex(String catalog, String namespace, String object, String indexName) {
        return "BUILD INDEX " + quoted(indexName) + " ON " + dorisDdlTarget(catalog, namespace, object);
    }

    /**
     * The object goes into a single-quoted literal rather than backticks; the IDENTIFIER check
     * keeps any quote out of it.
     */
    String dorisShowBuildIndex(String namespace, String object) {
        identifier(namespace);
        identifier(object);
        return "SHOW BUILD INDEX FROM " + quoted(namespace) + " WHERE TableName = '" + object + "'";
    }

    /**
     * Bounds are limit 1 to 100, maximumBytes 1 to 1,048,576, timeoutSeconds 1 to 5 and 1 to 50
     * columns. Only the limit appears in the SQL; the byte and time bounds are range-checked here
     * and nothing more.
     */
    String preview(TableFileIntegrationService.PreviewCommand command) {
        requireConnection(command.connection().endpointHost(), command.connection().endpointPort(), command.connection().serviceAccount());
        if (command.limit() < 1 || command.limit() > 100 || command.maximumBytes() < 1
                || command.maximumBytes() > 1_048_576 || command.timeoutSeconds() < 1
                || command.timeoutSeconds() > 5 || command.columns() == null
                || command.columns().isEmpty() || command.columns().size() > 50) {
            throw new IllegalArgumentException("PREVIEW_LIMIT_INVALID");
        }
        // Duplicates are found case-insensitively, so "ID" and "id" both requested throws
        // PREVIEW_COLUMN_DUPLICATE.
        Set<String> unique = new HashSet<>();
        for (String column : command.columns()) {
            identifier(column);
            if (!unique.add(column.toLowerCase(Locale.ROOT))) {
                throw new IllegalArgumentException("PREVIEW_COLUMN_DUPLICATE");
            }
        }
        String columns = command.columns().stream().map(this::quoted).collect(Collectors.joining(", "));
        return "SELECT " + columns + " FROM "
                + qualified(command.connection().engineType(), command.catalogName(), command.namespaceName(), command.objectName())
                + " LIMIT " + command.limit();
    }

    String jdbcUrl(TableFileIntegrationService.EngineType engine, String host, int port, boolean tls) {
        requireConnection(host, port, "service_account");
        return engine == TableFileIntegrationService.EngineType.HIVE
                ? "jdbc:hive2://" + host + ":" + port + "/default" + (tls ? ";ssl=true" : "")
                : "jdbc:mysql://" + host + ":" + port + "/?useUnicode=true&characterEncoding=utf8&useSSL=" + tls;
    }

    /**
     * Partition columns are removed from the column list, compared in lower case, because Hive
     * declares them only in PARTITIONED BY. With columns id and dt partitioned by DT, the body
     * lists only id and dt appears under PARTITIONED BY.
     */
    private String createHive(TableFileIntegrationService.CreateCommand command, String target) {
        Set<String> partitions = command.partitionSpec() == null ? Set.of()
                : command.partitionSpec().partitionColumns().stream().map(value -> value.toLowerCase(Locale.ROOT)).collect(Collectors.toSet());
        String columns = command.columns().stream()
                .filter(column -> !partitions.contains(column.name().toLowerCase(Locale.ROOT)))
                .map(this::hiveColumn).collect(Collectors.joining(", "));
        StringBuilder sql = new StringBuilder("CREATE ");
        if (command.objectType() == TableFileIntegrationService.ObjectType.EXTERNAL_TABLE) {
            sql.append("EXTERNAL ");
        }
        sql.append("TABLE ").append(target).append(" (").append(columns).append(")");
        sql.append(columnComment(command.physicalTableComment()));
        // Each partition name must match a declared column case-insensitively; that column's type,
        // precision, scale and comment are reused.
        if (command.partitionSpec() != null && !command.partitionSpec().partitionColumns().isEmpty()) {
            // Hive allows no NOT NULL on a partition column, so each one is declared nullable here.
            String partitionSql = command.partitionSpec().partitionColumns().stream()
                    .map(name -> requireColumn(command.columns(), name))
                    .map(column -> hiveColumn(new TableFileIntegrationService.Column(column.name(), column.type(),
                            column.precision(), column.scale(), true, column.comment())))
                    .collect(Collectors.joining(", "));
            sql.append(" PARTITIONED BY (").append(partitionSql).append(")");
        }
        // Bucketing applies only when cluster columns are listed; bucketCount is written as given.
        if (command.partitionSpec() != null && !command.partitionSpec().clusterColumns().isEmpty()) {
            sql.append(" CLUSTERED BY (").append(command.partitionSpec().clusterColumns().stream().map(this::quoted).collect(Collectors.joining(", ")))
                    .append(") INTO ").append(command.partitionSpec().bucketCount()).append(" BUCKETS");
        }
        // The format enum's name is emitted as the keyword; requireCreate has already refused
        // DORIS_NATIVE for Hive.
        sql.append(" STORED AS ").append(command.storageFormat().name());
        if (command.objectType() == TableFileIntegrationService.ObjectType.EXTERNAL_TABLE) {
            sql.append(" LOCATION '").append(location(command.externalLocation())).append("'");
        }
        return sql.toString();
    }

    /**
     * The first column serves as both the duplicate key and the hash distribution column, with a
     * fixed 10 buckets and a replication count of 1. requireCreate guarantees at least one column,
     * so getFirst cannot fail on an empty list.
     */
    private String createDoris(TableFileIntegrationService.CreateCommand command, String target) {
        String columns = command.columns().stream().map(this::column).collect(Collectors.joining(", "));
        String key = quoted(command.columns().getFirst().name());
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(target).append(" (").append(columns);
        if (command.partitionSpec() != null && command.partitionSpec().indexes() != null) {
            // Inline index names and types are checked here; index columns are checked only by
            // quoted.
            for (TableFileIntegrationService.Index index : command.partitionSpec().indexes()) {
                identifier(index.name());
                String indexType = index.type().toUpperCase(Locale.ROOT);
                if (!Set.of("INVERTED").contains(indexType)) {
                    throw new IllegalArgumentException("DORIS_INDEX_TYPE_UNSUPPORTED");
                }
                sql.append(", INDEX ").append(quoted(index.name())).append(" (")
                        .append(index.columns().stream().map(this::quoted).collect(Collectors.joining(", ")))
                        .append(") USING ").append(indexType);
            }
        }
        sql.append(") DUPLICATE KEY(").append(key).append(")")
                .append(columnComment(command.physicalTableComment()))
                .append(" DISTRIBUTED BY HASH(").append(key).append(") BUCKETS 10")
                .append(" PROPERTIES (\"replication_num\"=\"1\")");
        return sql.toString();
    }

    /**
     * Checks run in this order: basic nulls, connection, names, engine and object type, engine and
     * format, then either view spec or table columns. Views return early, so they need no columns
     * or location.
     */
    private void requireCreate(TableFileIntegrationService.CreateCommand command) {
        if (command == null || command.connection() == null || command.objectType() == null || command.storageFormat() == null) {
            throw new IllegalArgumentException("CREATE_COMMAND_INVALID");
        }
        requireConnection(command.connection().endpointHost(), command.connection().endpointPort(), command.connection().serviceAccount());
        // Called only for its checks; the rendered name is discarded.
        qualified(command.connection().engineType(), command.catalogName(), command.namespaceName(), command.objectName());
        if (command.connection().engineType() == TableFileIntegrationService.EngineType.DORIS
                && command.objectType() == TableFileIntegrationService.ObjectType.EXTERNAL_TABLE) {
            throw new IllegalArgumentException("DORIS_EXTERNAL_TABLE_UNSUPPORTED");
        }
        // && binds tighter than ||, so this rejects Hive with DORIS_NATIVE, or Doris with any
        // other format.
        if (command.connection().engineType() == TableFileIntegrationService.EngineType.HIVE
                && command.storageFormat() == TableFileIntegrationService.StorageFormat.DORIS_NATIVE
                || command.connection().engineType() == TableFileIntegrationService.EngineType.DORIS
                && command.storageFormat() != TableFileIntegrationService.StorageFormat.DORIS_NATIVE) {
            throw new IllegalArgumentException("ENGINE_FORMAT_UNSUPPORTED");
        }
        if (command.objectType() == TableFileIntegrationService.ObjectType.VIEW
                || command.objectType() == TableFileIntegrationService.ObjectType.MATERIALIZED_VIEW) {
            if (command.viewSpec() == null || command.viewSpec().projectionColumns() == null || command.viewSpec().projectionColumns().isEmpty()) {
                throw new IllegalArgumentException("VIEW_SPEC_INVALID");
            }
            qualified(command.connection().engineType(), command.viewSpec().sourceCatalog(),
                    command.viewSpec().sourceNamespace(), command.viewSpec().sourceObject());
            command.viewSpec().projectionColumns().forEach(this::identifier);
            return;
        }
        columnComment(command.physicalTableComment());
        if (command.columns() == null || command.columns().isEmpty()) {
            throw new IllegalArgumentException("COLUMNS_REQUIRED");
        }
        // Each column is rendered with its engine's helper and discarded, so bad names, types or
        // comments fail before any SQL is built.
        for (TableFileIntegrationService.Column column : command.columns()) {
            if (command.connection().engineType() == TableFileIntegrationService.EngineType.HIVE) {
                hiveColumn(column);
            } else {
                column(column);
            }
        }
        if (command.objectType() == TableFileIntegrationService.ObjectType.EXTERNAL_TABLE) {
            location(command.externalLocation());
        }
    }

    /**
     * Doris column definition: nullable adds nothing, otherwise NOT NULL, then the optional
     * comment clause.
     */
    private String column(TableFileIntegrationService.Column column) {
        identifier(column.name());
        return quoted(column.name()) + " " + type(column.type(), column.precision(), column.scale())
                + (column.nullable() ? "" : " NOT NULL") + columnComment(column.comment());
    }

    /**
     * Same layout as column but with Hive type mapping.
     */
    private String hiveColumn(TableFileIntegrationService.Column column) {
        identifier(column.name());
        return quoted(column.name()) + " " + hiveType(column.type(), column.precision(), column.scale())
                + (column.nullable() ? "" : " NOT NULL") + columnComment(column.comment());
    }

    /**
     * Returns a clause that starts with a space so callers append it directly; null or empty gives
     * "". Length counts UTF-16 units up to 500. The loop walks code points, so a valid surrogate
     * pair is one character, while an unpaired surrogate keeps type SURROGATE and is rejected.
     * "order id" gives " COMMENT 'order id'"; "it's" throws COLUMN_COMMENT_UNSAFE.
     */
    private static String columnComment(String comment) {
        if (comment == null || comment.isEmpty()) {
            return "";
        }
        if (comment.length() > 500) {
            throw new IllegalArgumentException("COLUMN_COMMENT_TOO_LONG");
        }
        for (int offset = 0; offset < comment.length();) {
            int codePoint = comment.codePointAt(offset);
            int type = Character.getType(codePoint);
            if (codePoint == '\'' || codePoint == '"' || codePoint == '\\' || type == Character.SURROGATE
                    || type == Character.FORMAT || type == Character.LINE_SEPARATOR
                    || type == Character.PARAGRAPH_SEPARATOR || type == Character.CONTROL
                    || type == Character.UNASSIGNED) {
                throw new IllegalArgumentException("COLUMN_COMMENT_UNSAFE");
            }
            offset += Character.charCount(codePoint);
        }
        return " COMMENT '" + comment + "'";
    }

    /**
     * Returns the first column whose name matches ignoring case.
     */
    private static TableFileIntegrationService.Column requireColumn(List<TableFileIntegrationService.Column> columns, String name) {
        return columns.stream().filter(column -> column.name().equalsIgnoreCase(name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("PARTITION_COLUMN_MISSING"));
    }

    /**
     * Doris type mapping: VARCHAR 1 to 65533, CHAR 1 to 255, DECIMAL precision 1 to 38 with scale
     * from 0 to precision, so (10,2) gives DECIMAL(10,2). Other types take no parameters and are
     * written by enum name.
     */
    private static String type(TableFileIntegrationService.ColumnType type, Integer precision, Integer scale) {
        if (type == null) {
            throw new IllegalArgumentException("COLUMN_TYPE_INVALID");
        }
        return switch (type) {
            case VARCHAR -> {
                if (precision == null || precision < 1 || precision > 65533 || scale != null) {
                    throw new IllegalArgumentException("CHAR_LENGTH_INVALID");
                }
                yield "VARCHAR(" + precision + ")";
            }
            case CHAR -> {
                if (precision == null || precision < 1 || precision > 255 || scale != null) {
                    throw new IllegalArgumentException("CHAR_LENGTH_INVALID");
                }
                yield "CHAR(" + precision + ")";
            }
            case DECIMAL -> {
                if (precision == null || scale == null || precision < 1 || precision > 38 || scale < 0 || scale > precision) {
                    throw new IllegalArgumentException("DECIMAL_INVALID");
                }
                yield "DECIMAL(" + precision + "," + scale + ")";
            }
            case DATETIME -> {
                // && binds first: any precision fails, and a scale must be 0 to 6 fractional
                // digits; scale 3 gives DATETIME(3).
                if (precision != null || scale != null && (scale < 0 || scale > 6)) {
                    throw new IllegalArgumentException("TEMPORAL_PRECISION_INVALID");
                }
                yield scale == null ? "DATETIME" : "DATETIME(" + scale + ")";
            }
            default -> {
                if (precision != null || scale != null) {
                    throw new IllegalArgumentException("COLUMN_TYPE_PARAMETERS_INVALID");
                }
                yield type == TableFileIntegrationService.ColumnType.STRING ? "STRING" : type.name();
            }
        };
    }

    /**
     * Hive type mapping differs from Doris only in the VARCHAR ceiling of 65535 and in temporal
     * types.
     */
    private static String hiveType(TableFileIntegrationService.ColumnType type, Integer precision, Integer scale) {
        if (type == null) {
            throw new IllegalArgumentException("COLUMN_TYPE_INVALID");
        }
        return switch (type) {
            case VARCHAR -> {
                if (precision == null || precision < 1 || precision > 65535 || scale != null) {
                    throw new IllegalArgumentException("CHAR_LENGTH_INVALID");
                }
                yield "VARCHAR(" + precision + ")";
            }
            case CHAR -> {
                if (precision == null || precision < 1 || precision > 255 || scale != null) {
                    throw new IllegalArgumentException("CHAR_LENGTH_INVALID");
                }
                yield "CHAR(" + precision + ")";
            }
            case DECIMAL -> {
                if (precision == null || scale == null || precision < 1 || precision > 38 || scale < 0 || scale > precision) {
                    throw new IllegalArgumentException("DECIMAL_INVALID");
                }
                yield "DECIMAL(" + precision + "," + scale + ")";
            }
            // Both types become plain TIMESTAMP; the scale is range-checked but not written, so
            // DATETIME with scale 3 gives TIMESTAMP.
            case DATETIME, TIMESTAMP -> {
                if (precision != null || scale != null && (scale < 0 || scale > 6)) {
                    throw new IllegalArgumentException("TEMPORAL_PRECISION_INVALID");
                }
                yield "TIMESTAMP";
            }
            default -> {
                if (precision != null || scale != null) {
                    throw new IllegalArgumentException("COLUMN_TYPE_PARAMETERS_INVALID");
                }
                yield type.name();
            }
        };
    }

    private String qualified(String catalog, String namespace, String object) {
        return quoted(catalog) + "." + quoted(namespace) + "." + quoted(object);
    }

    /**
     * Only the "internal" catalog, matched case-insensitively, is accepted. The namespace is
     * checked but left out, so the result is just the backticked object and callers add any
     * database prefix themselves.
     */
    private String dorisDdlTarget(String catalog, String namespace, String object) {
        identifier(catalog);
        if (!"internal".equalsIgnoreCase(catalog)) {
            throw new IllegalArgumentException("DORIS_CATALOG_UNSUPPORTED");
        }
        identifier(namespace);
        return quoted(object);
    }

    /**
     * Hive gets a two-part name, but the catalog is still validated. HIVE, hive, sales, orders
     * gives `sales`.`orders`; DORIS, internal, sales, orders gives `internal`.`sales`.`orders`.
     */
    private String qualified(TableFileIntegrationService.EngineType engine, String catalog, String namespace, String object) {
        identifier(catalog);
        return engine == TableFileIntegrationService.EngineType.HIVE
                ? quoted(namespace) + "." + quoted(object)
                : qualified(catalog, namespace, object);
    }

    /**
     * Every quoted value is validated here, so any name that reaches SQL through this method has
     * matched IDENTIFIER.
     */
    private String quoted(String value) {
        identifier(value);
        return "`" + value + "`";
    }

    private void identifier(String value) {
        if (value == null || !IDENTIFIER.matcher(value).matches()) {
            throw new IllegalArgumentException("IDENTIFIER_INVALID");
        }
    }

    /**
     * Port must be 1 to 65535 and the account must match IDENTIFIER.
     */
    private static void requireConnection(String host, int port, String serviceAccount) {
        if (host == null || !HOST.matcher(host).matches() || port < 1 || port > 65535
                || serviceAccount == null || !IDENTIFIER.matcher(serviceAccount).matches()) {
            throw new IllegalArgumentException("CONNECTION_PROFILE_INVALID");
        }
    }

    private static String location(String value) {
        if (value == null || value.length() > 1024 || value.indexOf('\'') >= 0
                || value.chars().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException("LOCATION_INVALID");
        }
        URI uri = URI.create(value);
        if (uri.getScheme() == null || !LOCATION_SCHEMES.contains(uri.getScheme()) || uri.getRawQuery() != null || uri.getFragment() != null) {
            throw new IllegalArgumentException("LOCATION_SCHEME_INVALID");
        }
        return value;
    }
}
