/*
 * Checks a live Hive table against an expected definition by parsing DESCRIBE FORMATTED output,
 * and derives fingerprints and normalized storage locations. verify splits the output into a
 * column section and a property section. It rejects any table that is not an unpartitioned,
 * unbucketed, non-transactional managed table stored as native ORC or Parquet, compares columns in
 * order, and returns an Identity. separate takes two Identities and requires the same scheme and
 * authority and non-nested paths. hash is the shared SHA-256 helper, which the receipt code also
 * uses. Each table and location rejection throws IllegalArgumentException.
 */
package cn.bririro.datagov.integration.transformationcleaning;

import cn.bririro.datagov.integration.api.transformationcleaning.TransformationCleaningIntegrationService.Column;
import cn.bririro.datagov.integration.api.transformationcleaning.TransformationCleaningIntegrationService.TableReference;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

final class HiveMaskingTables {
    private HiveMaskingTables() { }

    /**
     * schema hashes the column name/type pairs, location is the normalized URI, and fingerprint
     * hashes schema, location, formats, serde and table type together.
     */
    record Identity(String schema, String location, String fingerprint) { }

    static Identity verify(Connection connection, TableReference table) throws SQLException {
        List<List<String>> columns = new ArrayList<>();
        TreeMap<String, String> properties = new TreeMap<>();
        boolean inColumns = true;
        boolean partitioned = false;
        int rows = 0;
        try (var statement = connection.createStatement()) {
            statement.setQueryTimeout(5);
            try (ResultSet result = statement.executeQuery("DESCRIBE FORMATTED "
                    + TransformationCleaningSqlCompiler.qualified(table, true))) {
                while (result.next()) {
                    // Output is capped at 4096 rows; one more row rejects the table.
                    if (++rows > 4_096) {
                        throw invalid();
                    }
                    String name = text(result.getString(1));
                    String value = text(result.getString(2));
                    // 分区表必须拒绝。
                    if (name.equals("# Partition Information")) {
                        partitioned = true;
                    }
                    // Any header line other than "# col_name" ends the column section for good;
                    // the leading "# col_name" header keeps it open.
                    if (name.startsWith("#") && !name.equals("# col_name")) {
                        inColumns = false;
                    }
                    if (inColumns && !name.isEmpty() && !name.startsWith("#")) {
                        // Types are uppercased and stripped of spaces, so "decimal(10, 2)" becomes
                        // "DECIMAL(10,2)".
                        columns.add(List.of(name, value.toUpperCase(Locale.ROOT).replace(" ", "")));
                    }
                    if (!inColumns) {
                        // Some property rows leave the first cell empty and put the key in the
                        // second cell, so the value is taken from the third cell.
                        if (name.isEmpty() && !value.isEmpty()) {
                            name = value;
                            value = text(result.getString(3));
                        }
                        if (!name.isEmpty() && !name.startsWith("#")) {
                            // The trailing colon is removed and the key lowercased, so "Table
                            // Type:" becomes "table type", the key looked up below.
                            String property = name.replaceFirst(":$", "").toLowerCase(Locale.ROOT);
                            // 同名属性（忽略大小写）取值冲突时拒绝。
                            String duplicate = properties.putIfAbsent(property, value);
                            // A repeated key with the same value is tolerated.
                            if (duplicate != null && !duplicate.equals(value)) {
                                throw invalid();
                            }
                        }
                    }
                }
            }
        }
        // 只接受 Hive 原生 ORC 或 Parquet 存储格式。
        String input = properties.getOrDefault("inputformat", "");
        // && binds tighter than ||, so this requires either the full ORC triple or the full
        // Parquet triple; ORC input with a Parquet serde fails.
        boolean nativeFormat = "org.apache.hadoop.hive.ql.io.orc.OrcInputFormat".equals(input)
                && "org.apache.hadoop.hive.ql.io.orc.OrcOutputFormat".equals(properties.get("outputformat"))
                && "org.apache.hadoop.hive.ql.io.orc.OrcSerde".equals(properties.get("serde library"))
                || "org.apache.hadoop.hive.ql.io.parquet.MapredParquetInputFormat".equals(input)
                && "org.apache.hadoop.hive.ql.io.parquet.MapredParquetOutputFormat".equals(properties.get("outputformat"))
                && "org.apache.hadoop.hive.ql.io.parquet.serde.ParquetHiveSerDe".equals(properties.get("serde library"));
        // A missing table type or num buckets also fails, and the mere presence of storage_handler
        // or meta_table_storage rejects the table.
        if (partitioned || !"MANAGED_TABLE".equals(properties.get("table type"))
                || "true".equalsIgnoreCase(properties.get("transactional"))
                || properties.containsKey("storage_handler")
                || properties.containsKey("meta_table_storage")
                || !nativeFormat
                // num buckets 只接受 -1 或 0（非分桶）。
                || !Set.of("-1", "0").contains(properties.getOrDefault("num buckets", ""))) {
            throw invalid();
        }
        // Column counts must match exactly before the positional comparison.
        if (columns.size() != table.columns().size()) {
            throw invalid();
        }
        for (int index = 0; index < columns.size(); index++) {
            Column expected = table.columns().get(index);
            String actual = columns.get(index).get(1);
            // CHAR/VARCHAR 需带长度后再与元数据中的类型文本比较。
            String type = expected.type().toUpperCase(Locale.ROOT);
            if (Set.of("VARCHAR", "CHAR").contains(type)) {
                // Precision must be at least 1; for example VARCHAR with precision 20 is compared
                // as "VARCHAR(20)".
                if (expected.precision() == null || expected.precision() < 1) {
                    throw invalid();
                }
                type = type + "(" + expected.precision() + ")";
            }
            // Every expected column must be nullable, and names are compared case-sensitively in
            // declared order.
            if (!expected.nullable()
                    || !expected.name().equals(columns.get(index).get(0))
                    || !type.equals(actual)) {
                throw invalid();
            }
        }
        // A missing location property reaches location() as null, and the failed parse is rejected
        // there.
        String location = location(properties.get("location"));
        // 列名和类型的摘要作为结构指纹。
        String schema = hash(columns.toString());
        return new Identity(schema, location, hash(schema + "|" + location + "|"
                + properties.get("inputformat") + "|" + properties.get("outputformat") + "|"
                + properties.get("serde library") + "|" + properties.get("table type")));
    }

    static void separate(Identity first, Identity second) {
        URI firstUri = URI.create(first.location());
        URI secondUri = URI.create(second.location());
        if (!Objects.equals(firstUri.getScheme(), secondUri.getScheme())
                || !Objects.equals(firstUri.getAuthority(), secondUri.getAuthority())) {
            throw new IllegalArgumentException("HIVE_MASKING_STORAGE_AUTHORITY_MISMATCH");
        }
        // Appending "/" makes the prefix test directory-aware: "/a/b" and "/a/bc" become "/a/b/"
        // and "/a/bc/" and do not overlap, while "/a/b" and "/a/b/c" overlap, as do equal
        // locations.
        String left = first.location() + "/";
        String right = second.location() + "/";
        if (left.startsWith(right) || right.startsWith(left)) {
            throw new IllegalArgumentException("HIVE_MASKING_LOCATIONS_OVERLAP");
        }
    }

    static String location(String value) {
        try {
            URI uri = URI.create(value).normalize();
            // Only the listed schemes are allowed. A URI is rejected if it has user info, a query,
            // a fragment, percent-encoding, remaining "." or ".." segments, no authority or a
            // root-only path.
            if (!Set.of("hdfs", "s3", "s3a", "abfs", "abfss", "oss").contains(uri.getScheme())
                    || uri.getUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null
                    || uri.getPath() == null || !uri.getPath().startsWith("/") || uri.getPath().contains("%")
                    || Arrays.stream(uri.getPath().split("/")).anyMatch(part ->
                    part.equals("..") || part.equals("."))
                    || uri.getAuthority() == null || uri.getPath().equals("/")) {
                throw invalid();
            }
            String authority = uri.getAuthority() == null ? "" : uri.getAuthority().toLowerCase(Locale.ROOT);
            return uri.getScheme() + "://" + authority + uri.getPath().replaceAll("/+$", "");
        } catch (RuntimeException rejected) {
            throw invalid();
        }
    }

    /**
     * Returns 64 lowercase hex characters of the SHA-256 of the text's UTF-8 bytes.
     */
    static String hash(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException unavailable) { throw new IllegalStateException(unavailable); }
    }

    /**
     * null becomes empty, values over 8192 characters reject the table, and anything else is
     * trimmed.
     */
    private static String text(String value) {
        if (value == null) {
            return "";
        }
        if (value.length() > 8_192) {
            throw invalid();
        }
        return value.trim();
    }

    /**
     * One error code covers every table and location rejection in this class.
     */
    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException("HIVE_MASKING_MANAGED_TABLE_REQUIRED");
    }
}
