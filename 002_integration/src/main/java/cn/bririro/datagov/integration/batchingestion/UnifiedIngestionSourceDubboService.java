/*
 * Dubbo endpoint that lists the tables of a registered source database and reads one table's
 * columns for an actor inside an organisation. Each call first validates its arguments and answers
 * DENIED on bad input. It then resolves the source through the registry under a
 * DataSourceAccessScope, and checks it and reads through SqlServerBatchSource and
 * DataSourceObjectService. Any later RuntimeException, including the helpers'
 * IllegalArgumentException, becomes an UNAVAILABLE result with a generic message, so nothing is
 * thrown back to the caller.
 */
package cn.bririro.datagov.integration.batchingestion;

import cn.bririro.datagov.integration.api.DataSourceView;
import cn.bririro.datagov.integration.api.datasource.DataSourceObjects;
import cn.bririro.datagov.integration.api.tablefile.UnifiedIngestionSourceService;
import cn.bririro.datagov.integration.datasource.DataSourceAccessScope;
import cn.bririro.datagov.integration.datasource.DataSourceObjectService;
import cn.bririro.datagov.integration.m2.DataSourceRegistry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.dubbo.config.annotation.DubboService;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * With retries = 0, Dubbo does not repeat a call that runs past the 8000 ms timeout.
 */
@DubboService(version = "1.0.0", group = "datagov-unified-ingestion-source",
        timeout = 8000, retries = 0)
public class UnifiedIngestionSourceDubboService implements UnifiedIngestionSourceService {
    private final DataSourceObjectService objects;
    /**
     * Spring injects this field after construction, unlike objects, which comes through the
     * constructor.
     */
    @Autowired
    private DataSourceRegistry registry;

    public UnifiedIngestionSourceDubboService(DataSourceObjectService objects) {
        this.objects = objects;
    }

    @Override
    public DirectoryResult tables(long actorId, long orgId, long sourceId, String catalog,
                                  String keyword, int pageNum, int pageSize) {
        // The keyword may be null, or else 1 to 64 non-blank characters; pageSize must be 1 to 100
        // and pageNum at least 1. A DENIED result echoes the caller's paging with total 0.
        if (!validScope(actorId, orgId, sourceId) || !identifier(catalog)
                || pageNum < 1 || pageSize < 1 || pageSize > 100
                || (keyword != null && (keyword.length() > 64 || keyword.isBlank()))) {
            return new DirectoryResult("DENIED", List.of(), 0, pageNum, pageSize,
                    "源表查询参数无效");
        }
        try {
            DataSourceAccessScope scope = new DataSourceAccessScope(actorId, orgId);
            DataSourceView source = registry.find(scope, sourceId);
            // This throws for a missing source, an unsupported type or a different registered
            // database, and the catch turns that into UNAVAILABLE, not DENIED.
            SqlServerBatchSource.scope(source, catalog);
            // SQLSERVER gets per-row checks in SqlServerBatchSource.tables; other types go through
            // readCollectionTables with no row check here.
            if ("SQLSERVER".equals(source.type())) {
                DataSourceObjects.Page<DataSourceObjects.ObjectEntry> page = SqlServerBatchSource.tables(
                        objects, scope, sourceId, catalog, keyword, pageNum, pageSize);
                return new DirectoryResult("AVAILABLE", page.rows(), page.total(),
                        page.pageNum(), page.pageSize(), null);
            }
            Map<String, Object> request = new HashMap<>();
            request.put("level", "TABLE");
            request.put("catalog", catalog);
            request.put("pageNum", pageNum);
            request.put("pageSize", pageSize);
            if (keyword != null) {
                request.put("keyword", keyword);
            }
            Object raw = objects.readCollectionTables(scope, sourceId, request);
            @SuppressWarnings("unchecked")
            DataSourceObjects.Page<DataSourceObjects.ObjectEntry> page =
                    (DataSourceObjects.Page<DataSourceObjects.ObjectEntry>) raw;
            // List.copyOf gives an unmodifiable copy and throws on a null row, which the catch
            // reports as UNAVAILABLE.
            return new DirectoryResult("AVAILABLE", List.copyOf(page.rows()), page.total(),
                    page.pageNum(), page.pageSize(), null);
        } catch (RuntimeException exception) {
            return new DirectoryResult("UNAVAILABLE", List.of(), 0, pageNum, pageSize,
                    "源表暂不可读取，请检查连接测试和读取权限");
        }
    }

    @Override
    public SchemaResult schema(long actorId, long orgId, long sourceId, String catalog, String table) {
        // Here table only needs to be non-null; columnsRequest checks its shape.
        if (!validScope(actorId, orgId, sourceId) || !identifier(catalog) || table == null) {
            return new SchemaResult("DENIED", List.of(), "源表参数无效");
        }
        try {
            DataSourceAccessScope scope = new DataSourceAccessScope(actorId, orgId);
            DataSourceView source = registry.find(scope, sourceId);
            Map<String, Object> request = SqlServerBatchSource.columnsRequest(source, catalog, table);
            // raw is used twice: columns checks and marks the column rows, then the same object is
            // cast to a Page to reach sourceTable.
            Object raw = objects.read(scope, sourceId, request, false);
            List<DataSourceObjects.Column> columns = SqlServerBatchSource.columns(source, raw);
            @SuppressWarnings("unchecked")
            DataSourceObjects.Page<DataSourceObjects.ObjectEntry> page =
                    (DataSourceObjects.Page<DataSourceObjects.ObjectEntry>) raw;
            DataSourceObjects.ObjectEntry observed = page.sourceTable();
            DataSourceObjects.SourceTableComment comment = DataSourceObjects.SourceTableComment.unknown();
            // A reported table must match the requested catalog, schema and name exactly; for
            // MYSQL the request holds no schema, so observed.schema() must be null. A mismatch
            // ends as UNAVAILABLE, and with no reported table the comment stays unknown.
            if (observed != null) {
                if (!Objects.equals(observed.catalog(), catalog)
                        || !Objects.equals(observed.schema(), request.get("schema"))
                        || !Objects.equals(observed.name(), request.get("table"))) {
                    throw new IllegalArgumentException("源表结构归属不一致");
                }
                comment = observed.sourceComment();
            }
            return new SchemaResult("AVAILABLE", columns, null, comment);
        } catch (RuntimeException exception) {
            return new SchemaResult("UNAVAILABLE", List.of(), "源字段暂不可读取，请检查连接测试和读取权限");
        }
    }

    private static boolean validScope(long actorId, long orgId, long sourceId) {
        return actorId > 0L && orgId > 0L && sourceId > 0L;
    }

    private static boolean identifier(String value) {
        return value != null && value.matches("[A-Za-z_][A-Za-z0-9_$]{0,127}");
    }
}
