/*
 * Static helpers that limit batch-ingestion browsing of a registered relational source to its
 * registered database, build the column lookup for one table and check the pages that come back.
 * Any breach throws IllegalArgumentException with a user-facing message.
 */
package cn.bririro.datagov.integration.batchingestion;

import cn.bririro.datagov.integration.api.DataSourceView;
import cn.bririro.datagov.integration.api.datasource.DamengBatchTypes;
import cn.bririro.datagov.integration.api.datasource.DataSourceObjects;
import cn.bririro.datagov.integration.api.datasource.KingbaseBatchTypes;
import cn.bririro.datagov.integration.api.datasource.OracleBatchTypes;
import cn.bririro.datagov.integration.api.datasource.SqlServerBatchTypes;
import cn.bririro.datagov.integration.datasource.DataSourceAccessScope;
import cn.bririro.datagov.integration.datasource.DataSourceObjectService;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

final class SqlServerBatchSource {
    private SqlServerBatchSource() {
    }

    /**
     * The catalog must equal the registered databaseName exactly, case included, and the type must
     * be one of the five listed; a null source is refused the same way.
     */
    static void scope(DataSourceView source, String catalog) {
        if (source == null || !Set.of("MYSQL", "SQLSERVER", "ORACLE", "DAMENG", "KINGBASE")
                .contains(source.type()) || !Objects.equals(source.databaseName(), catalog)) {
            throw new IllegalArgumentException("源数据库不在登记范围内");
        }
    }

    static Map<String, Object> columnsRequest(DataSourceView source, String catalog, String table) {
        scope(source, catalog);
        // Limit -1 keeps empty pieces, so "dbo." yields "dbo" and "" and fails. MYSQL takes a bare
        // name; the other types need schema.table, so "dbo.orders" gives schema dbo and table
        // orders.
        String[] parts = table.split("\\.", -1);
        int expected = "MYSQL".equals(source.type()) ? 1 : 2;
        if (parts.length != expected || Arrays.stream(parts).anyMatch(x -> !identifier(x))) {
            throw new IllegalArgumentException("请选择完整的源架构和表");
        }
        // This is a HashMap copy because Map.of is immutable and schema is added later; pageSize
        // 100 matches the 100-column ceiling in columns.
        Map<String, Object> body = new HashMap<>(Map.of("level", "COLUMN",
                "catalog", catalog, "table", parts[parts.length - 1],
                "pageNum", 1, "pageSize", 100));
        if (expected == 2) {
            body.put("schema", parts[0]);
        }
        return body;
    }

    static List<DataSourceObjects.Column> columns(DataSourceView source, Object value) {
        // All columns must arrive in one page, with a total of 1 to 100 and exactly that many rows
        // present, so a 150-column table or a partial page is refused.
        if (!(value instanceof DataSourceObjects.Page<?> page) || page.total() < 1 || page.total() > 100
                || page.rows().size() != page.total()) {
            throw new IllegalArgumentException("源字段结构不完整或超过100列");
        }
        return page.rows().stream().map(DataSourceObjects.Column.class::cast)
                .map(x -> "SQLSERVER".equals(source.type()) ? SqlServerBatchTypes.mark(x)
                        : "ORACLE".equals(source.type()) ? OracleBatchTypes.mark(x)
                        : "DAMENG".equals(source.type()) ? DamengBatchTypes.mark(x)
                        : "KINGBASE".equals(source.type()) ? KingbaseBatchTypes.mark(x) : x)
                .toList();
    }

    @SuppressWarnings("unchecked")
    static DataSourceObjects.Page<DataSourceObjects.ObjectEntry> tables(DataSourceObjectService service,
                                    DataSourceAccessScope scope,
                                    long id, String catalog, String keyword, int pageNum, int pageSize) {
        Map<String, Object> body = new HashMap<>(Map.of("level", "TABLE", "catalog", catalog,
                "pageNum", pageNum, "pageSize", pageSize));
        if (keyword != null) {
            body.put("keyword", keyword);
        }
        DataSourceObjects.Page<DataSourceObjects.ObjectEntry> page =
                (DataSourceObjects.Page<DataSourceObjects.ObjectEntry>) service.read(scope, id, body, false);
        // A single row with another catalog, or with a schema or name that is not a plain
        // identifier, rejects the whole page.
        if (page.rows().stream().anyMatch(row -> !Objects.equals(row.catalog(), catalog)
                || !identifier(row.schema()) || !identifier(row.name()))) {
            throw new IllegalArgumentException("源表名称不在当前支持范围内");
        }
        return page;
    }

    private static boolean identifier(String value) {
        // A letter or underscore, then up to 127 letters, digits, '_' or '$'; null fails.
        return value != null && value.matches("[A-Za-z_][A-Za-z0-9_$]{0,127}");
    }
}
