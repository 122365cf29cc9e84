package cn.bririro.datagov.integration.api.datasource;

import java.io.Serializable;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Source types a batch reads through a carrier instead of as themselves: binary ones as bytes (hex-encoded after
 * the read), and a few others as text. Native types without a dialect prefix are MySQL's; the other sources' are
 * marked {@code DIALECT:TYPE} (see {@link SqlServerBatchTypes} and its siblings).
 */
public final class BatchTextTypes {
    private static final Set<String> BINARY = Set.of("TINYBLOB", "BLOB", "MEDIUMBLOB", "LONGBLOB", "BINARY",
            "VARBINARY", "SQLSERVER:IMAGE", "ORACLE:BLOB", "ORACLE:RAW", "DAMENG:BLOB", "DAMENG:IMAGE",
            "DAMENG:LONGVARBINARY", "KINGBASE:BYTEA");
    private static final Set<String> TEXT = Set.of("JSON", "ENUM", "SET", "TIME", "YEAR", "SQLSERVER:XML",
            "SQLSERVER:TEXT", "SQLSERVER:NTEXT", "KINGBASE:JSON", "KINGBASE:JSONB", "KINGBASE:UUID", "KINGBASE:XML");
    private static final Map<String, String> TEXT_CAST = Map.of("MYSQL", "CAST(%s AS CHAR)",
            "SQLSERVER", "CAST(%s AS NVARCHAR(MAX))", "KINGBASE", "CAST(%s AS TEXT)");

    private BatchTextTypes() {
    }

    /** The expression that reads a column through its carrier, or null when the column is read as itself. */
    public record Carrier(String expression, boolean binary) implements Serializable {}

    public static Carrier carrier(DataSourceObjects.Column column, String qualifiedIdentifier) {
        String type = column == null ? null : baseType(column.nativeType());
        if (type == null) return null;
        if (BINARY.contains(type)) return new Carrier(qualifiedIdentifier, true);
        return TEXT.contains(type) ? new Carrier(TEXT_CAST.get(dialect(type)).formatted(qualifiedIdentifier), false)
                : null;
    }

    /** A native type in upper case without its parameters and UNSIGNED/ZEROFILL: "sqlserver:varchar(50)" gives "SQLSERVER:VARCHAR". */
    static String baseType(String nativeType) {
        if (nativeType == null || nativeType.isBlank()) return null;
        return nativeType.toUpperCase(Locale.ROOT).replaceAll("\\([^)]*\\)", "")
                .replaceAll("\\b(UNSIGNED|ZEROFILL)\\b", "").trim().replaceAll("\\s+", " ");
    }

    /** MYSQL, or the prefix of a marked type. */
    static String dialect(String baseType) {
        int colon = baseType.indexOf(':');
        return colon < 0 ? "MYSQL" : baseType.substring(0, colon);
    }

    /** The column with its native type marked as the dialect's, e.g. {@code SQLSERVER:VARCHAR(50)}; a missing type stays missing. */
    static DataSourceObjects.Column mark(String dialect, DataSourceObjects.Column c) {
        String nativeType = c.nativeType() == null ? null : dialect + ":" + c.nativeType().toUpperCase(Locale.ROOT);
        return new DataSourceObjects.Column(c.name(), c.type(), c.ordinal(), c.nullable(), c.masked(), nativeType,
                c.precision(), c.scale(), c.octetLength(), c.comment(), c.sourceComment());
    }
}
