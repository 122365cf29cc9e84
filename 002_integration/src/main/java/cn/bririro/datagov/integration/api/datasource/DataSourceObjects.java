package cn.bririro.datagov.integration.api.datasource;

import java.io.Serializable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Catalogs, schemas, tables, columns and sample rows of a registered source, as browse and preview return them. */
public final class DataSourceObjects {

    private static final Pattern FRACTION = Pattern.compile("[A-Za-z_ ]+(?:\\((\\d{1,2})\\))?(?: .*)?");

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
