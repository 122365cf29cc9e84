package cn.bririro.datagov.integration.api.datasource;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Catalogs, schemas, tables, columns and sample rows of a registered source, as browse and preview return them. */
public final class DataSourceObjects {

    private static final Pattern FRACTION = Pattern.compile("[A-Za-z_][A-Za-z0-9_ ]*(?:\\((\\d{1,2})\\))?(?: .*)?");

    private DataSourceObjects() {
    }

    /**
     * The fractional-second digits of a temporal native type: {@code datetime(6)} gives 6, {@code DATETIME} 0;
     * a type that does not read so gives -1.
     */
    public static int temporalPrecision(String nativeType) {
        if (nativeType == null) return -1;
        Matcher matcher = FRACTION.matcher(nativeType.trim());
        if (!matcher.matches()) return -1;
        return matcher.group(1) == null ? 0 : Integer.parseInt(matcher.group(1));
    }

    /** A column; {@code masked} columns are never shown in samples. */
    public record Column(String name, String type, int ordinal, Boolean nullable, boolean masked, String nativeType,
                         Integer precision, Integer scale, Long octetLength, String comment,
                         SourceColumnComment sourceComment) implements Serializable {

        public Column(String name, String type, int ordinal, Boolean nullable, boolean masked, String nativeType,
                      Integer precision, Integer scale, Long octetLength, String comment) {
            this(name, type, ordinal, nullable, masked, nativeType, precision, scale, octetLength, comment, null);
        }

        public Column(String name, String type, int ordinal, Boolean nullable, boolean masked, String nativeType,
                      Integer precision, Integer scale, Long octetLength) {
            this(name, type, ordinal, nullable, masked, nativeType, precision, scale, octetLength, null, null);
        }
    }

    /** The engine a batch writes to. */
    public enum TargetEngine { DORIS, HIVE }

    /** How a source column lands in a target: the target's declaration and SeaTunnel's row type, or why it cannot. */
    public record MysqlTargetType(boolean supported, String targetType, String seaTunnelType, String errorCode,
                                  String errorSummary) implements Serializable {

        static MysqlTargetType of(String targetType, String seaTunnelType) {
            return new MysqlTargetType(true, targetType, seaTunnelType, null, null);
        }
    }

    /** Source type names (MySQL's, and those all dialects share) by their batch type. */
    private static final Map<String, String> BATCH_TYPES = Map.ofEntries(Map.entry("BOOLEAN", "BOOLEAN"),
            Map.entry("BOOL", "BOOLEAN"), Map.entry("BIT", "BIT"), Map.entry("TINYINT", "TINYINT"),
            Map.entry("SMALLINT", "SMALLINT"), Map.entry("MEDIUMINT", "INT"), Map.entry("INT", "INT"),
            Map.entry("INTEGER", "INT"), Map.entry("BIGINT", "BIGINT"), Map.entry("FLOAT", "FLOAT"),
            Map.entry("REAL", "FLOAT"), Map.entry("DOUBLE", "DOUBLE"), Map.entry("DOUBLE PRECISION", "DOUBLE"),
            Map.entry("DECIMAL", "DECIMAL"), Map.entry("DEC", "DECIMAL"), Map.entry("NUMERIC", "DECIMAL"),
            Map.entry("NUMBER", "DECIMAL"), Map.entry("CHAR", "CHAR"), Map.entry("CHARACTER", "CHAR"),
            Map.entry("NCHAR", "CHAR"), Map.entry("BPCHAR", "CHAR"), Map.entry("VARCHAR", "VARCHAR"),
            Map.entry("NVARCHAR", "VARCHAR"), Map.entry("VARCHAR2", "VARCHAR"), Map.entry("NVARCHAR2", "VARCHAR"),
            Map.entry("CHARACTER VARYING", "VARCHAR"), Map.entry("TEXT", "STRING"), Map.entry("TINYTEXT", "STRING"),
            Map.entry("MEDIUMTEXT", "STRING"), Map.entry("LONGTEXT", "STRING"), Map.entry("NTEXT", "STRING"),
            Map.entry("CLOB", "STRING"), Map.entry("NCLOB", "STRING"), Map.entry("LONGVARCHAR", "STRING"),
            Map.entry("DATE", "DATE"), Map.entry("DATETIME", "DATETIME"), Map.entry("TIMESTAMP", "DATETIME"),
            Map.entry("DATETIME2", "DATETIME"), Map.entry("SMALLDATETIME", "DATETIME"));
    /** Where a dialect's type differs from the shared name; SQL Server's binary, GUID and zoned types are read as text. */
    private static final Map<String, String> DIALECT_BATCH_TYPES = Map.ofEntries(Map.entry("REAL", "DOUBLE"),
            Map.entry("SQLSERVER:TINYINT", "SMALLINT"), Map.entry("SQLSERVER:FLOAT", "DOUBLE"),
            Map.entry("SQLSERVER:MONEY", "MONEY"), Map.entry("SQLSERVER:SMALLMONEY", "SMALLMONEY"),
            Map.entry("SQLSERVER:BINARY", "STRING"), Map.entry("SQLSERVER:VARBINARY", "STRING"),
            Map.entry("SQLSERVER:TIMESTAMP", "STRING"), Map.entry("SQLSERVER:ROWVERSION", "STRING"),
            Map.entry("SQLSERVER:UNIQUEIDENTIFIER", "STRING"), Map.entry("SQLSERVER:TIME", "STRING"),
            Map.entry("SQLSERVER:DATETIMEOFFSET", "STRING"), Map.entry("ORACLE:DATE", "DATETIME"),
            Map.entry("ORACLE:FLOAT", "DOUBLE"), Map.entry("ORACLE:BINARY_FLOAT", "FLOAT"),
            Map.entry("ORACLE:BINARY_DOUBLE", "DOUBLE"), Map.entry("ORACLE:LONG", "STRING"),
            Map.entry("DAMENG:BYTE", "TINYINT"), Map.entry("DAMENG:FLOAT", "DOUBLE"),
            Map.entry("DAMENG:BINARY", "STRING"), Map.entry("DAMENG:VARBINARY", "STRING"),
            Map.entry("DAMENG:RAW", "STRING"), Map.entry("KINGBASE:INT2", "SMALLINT"),
            Map.entry("KINGBASE:INT4", "INT"), Map.entry("KINGBASE:INT8", "BIGINT"),
            Map.entry("KINGBASE:FLOAT4", "FLOAT"), Map.entry("KINGBASE:FLOAT8", "DOUBLE"));

    /**
     * The Doris or Hive declaration of a source column, from its native type (MySQL's, or a marked dialect's) and its
     * precision, scale and octet length. Doris character lengths are bytes (the octet length, else four per
     * character), Hive's are characters; text past the engine's limit becomes STRING. Columns read through a
     * {@link BatchTextTypes carrier} land as STRING (binary ones hex-encoded).
     */
    public static MysqlTargetType mysqlTargetType(Column column, TargetEngine engine) {
        String base = column == null ? null : BatchTextTypes.baseType(column.nativeType());
        if (base == null || engine == null) return unsupported(column);
        if (BatchTextTypes.carrier(column, "c") != null) return MysqlTargetType.of("STRING", "string");
        boolean hive = engine == TargetEngine.HIVE;
        boolean unsigned = column.nativeType().toUpperCase(java.util.Locale.ROOT).contains("UNSIGNED");
        String name = base.substring(base.indexOf(':') + 1);
        Integer precision = column.precision();
        int scale = column.scale() == null ? 0 : column.scale();
        String type = DIALECT_BATCH_TYPES.getOrDefault(base, BATCH_TYPES.get(name));
        return switch (type == null ? "" : type) {
            case "BIT" -> precision == null || precision <= 1 ? MysqlTargetType.of("BOOLEAN", "boolean") : unsupported(column);
            case "BOOLEAN" -> MysqlTargetType.of("BOOLEAN", "boolean");
            case "TINYINT" -> unsigned ? MysqlTargetType.of("SMALLINT", "smallint") : MysqlTargetType.of("TINYINT", "tinyint");
            case "SMALLINT" -> unsigned ? MysqlTargetType.of("INT", "int") : MysqlTargetType.of("SMALLINT", "smallint");
            case "INT" -> unsigned ? MysqlTargetType.of("BIGINT", "bigint") : MysqlTargetType.of("INT", "int");
            case "BIGINT" -> unsigned ? decimal(column, 20, 0) : MysqlTargetType.of("BIGINT", "bigint");
            case "FLOAT" -> MysqlTargetType.of("FLOAT", "float");
            case "DOUBLE" -> MysqlTargetType.of("DOUBLE", "double");
            case "DECIMAL" -> decimal(column, precision == null ? 0 : precision, scale);
            case "MONEY" -> decimal(column, 19, 4);
            case "SMALLMONEY" -> decimal(column, 10, 4);
            case "CHAR", "VARCHAR" -> {
                if (precision == null || precision < 1) yield MysqlTargetType.of("STRING", "string");
                long length = hive ? precision : column.octetLength() != null ? column.octetLength() : 4L * precision;
                yield "CHAR".equals(type) && length <= 255 ? MysqlTargetType.of("CHAR(" + length + ")", "string")
                        : length <= (hive ? 65_535 : 65_533) ? MysqlTargetType.of("VARCHAR(" + length + ")", "string")
                        : MysqlTargetType.of("STRING", "string");
            }
            case "STRING" -> MysqlTargetType.of("STRING", "string");
            case "DATE" -> MysqlTargetType.of("DATE", "date");
            case "DATETIME" -> {
                int fraction = column.scale() != null ? column.scale()
                        : Math.max(0, temporalPrecision(column.nativeType().substring(column.nativeType().indexOf(':') + 1)));
                // SQL Server's DATETIME2(7) is read as text; no engine keeps more than microseconds.
                if (fraction == 7 && "SQLSERVER:DATETIME2".equals(base)) yield MysqlTargetType.of("STRING", "string");
                if (fraction > 6) yield unsupported(column);
                yield MysqlTargetType.of(hive ? "TIMESTAMP" : fraction == 0 ? "DATETIME" : "DATETIME(" + fraction + ")",
                        "timestamp");
            }
            default -> unsupported(column);
        };
    }

    private static MysqlTargetType decimal(Column column, int precision, int scale) {
        return precision < 1 || precision > 38 || scale < 0 || scale > precision ? unsupported(column)
                : MysqlTargetType.of("DECIMAL(" + precision + "," + scale + ")", "decimal(" + precision + "," + scale + ")");
    }

    private static MysqlTargetType unsupported(Column column) {
        return new MysqlTargetType(false, null, null, "BATCH_SOURCE_TYPE_UNSUPPORTED",
                "字段“" + (column == null ? "" : column.name()) + "”的源类型暂不支持采集");
    }

    /** A catalog, schema, table or view. */
    public record ObjectEntry(String catalog, String schema, String name, String kind, String comment,
                              SourceTableComment sourceComment) implements Serializable {

        public ObjectEntry(String catalog, String schema, String name, String kind) {
            this(catalog, schema, name, kind, null, SourceTableComment.unknown());
        }
    }

    /** One page of entries or columns; a column page names its table. */
    public record Page<T>(List<T> rows, int total, int pageNum, int pageSize, ObjectEntry sourceTable)
            implements Serializable {

        public Page(List<T> rows, int total, int pageNum, int pageSize) {
            this(rows, total, pageNum, pageSize, null);
        }
    }

    /** One page of sample rows; masked cells read {@code ***}. */
    public record Preview(List<Column> columns, List<List<String>> rows, int pageNum, int pageSize, boolean hasNext)
            implements Serializable {}

    /** A table comment and whether the source itself reported it (a view's or an unread comment is unknown). */
    public record SourceTableComment(String value, boolean known) implements Serializable {

        public static SourceTableComment fromSource(String value) {
            return new SourceTableComment(value, true);
        }

        public static SourceTableComment unknown() {
            return new SourceTableComment(null, false);
        }
    }

    /** A column comment as the source reported it. */
    public record SourceColumnComment(String value, boolean known) implements Serializable {

        public static SourceColumnComment fromSource(String value) {
            return new SourceColumnComment(value, true);
        }
    }
}
