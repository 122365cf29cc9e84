/*
 * Checks the request, finds the source within the actor's organization scope and requires an
 * eligible MySQL source. It then asks the object service for a preview and projects each row onto
 * the requested field positions. Each refusal and each error is answered through failed, which
 * reads nothing and returns empty rows with a code and summary.
 */
package cn.bririro.datagov.integration.visualpreview;

import cn.bririro.datagov.integration.api.DataCollectionIntegrationService.VisualPreviewRequest;
import cn.bririro.datagov.integration.api.DataCollectionIntegrationService.VisualPreviewResult;
import cn.bririro.datagov.integration.api.DataSourceView;
import cn.bririro.datagov.integration.api.datasource.DataSourceObjects;
import cn.bririro.datagov.integration.datasource.DataSourceAccessScope;
import cn.bririro.datagov.integration.datasource.DataSourceDirectoryDubboService;
import cn.bririro.datagov.integration.datasource.DataSourceObjectService;
import cn.bririro.datagov.integration.datasource.DataSourceOperationException;
import cn.bririro.datagov.integration.m2.DataSourceRegistry;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Sample rows of a visual mapping's MySQL source table, read over JDBC through the data-source preview (its
 * read-only connection, limits and masking), cut to the requested fields in their order.
 */
@Component
public class VisualPreviewJdbcAdapter {
    private final DataSourceRegistry sources;
    private final DataSourceObjectService objects;

    public VisualPreviewJdbcAdapter(DataSourceRegistry sources, DataSourceObjectService objects) {
        this.sources = sources;
        this.objects = objects;
    }

    public VisualPreviewResult preview(VisualPreviewRequest request) {
        // The limit must be 1 to 100. Fields may be null, which means all columns, but may not
        // exceed 500 entries. The catalog may be null.
        if (request == null || request.actorId() <= 0 || request.orgScopeId() <= 0 || request.sourceDataSourceId() <= 0
                || request.table() == null || request.limit() < 1 || request.limit() > 100
                || request.fields() != null && request.fields().size() > 500) {
            return failed("REJECTED", "VISUAL_PREVIEW_REQUEST_INVALID", "预览请求不完整");
        }
        // The same scope is used for both the lookup and the read, so both are bounded by this
        // actor and organization.
        DataSourceAccessScope scope = new DataSourceAccessScope(request.actorId(), request.orgScopeId());
        try {
            DataSourceView source = sources.find(scope, request.sourceDataSourceId());
            // The type is compared case-insensitively, so "mysql" also passes.
            if (!"MYSQL".equalsIgnoreCase(source.type()) || !DataSourceDirectoryDubboService.previewEligible(source)) {
                return failed("UNSUPPORTED", "VISUAL_PREVIEW_SOURCE_UNSUPPORTED", "预览来源须为已连通的MySQL数据源");
            }
            // A HashMap is used because the catalog may be null, and Map.of refuses null values.
            Map<String, Object> body = new HashMap<>();
            body.put("catalog", request.catalog());
            body.put("table", request.table());
            body.put("limit", request.limit());
            // Any answer other than a Preview is treated as unavailable.
            if (!(objects.read(scope, request.sourceDataSourceId(), body, true) instanceof DataSourceObjects.Preview preview)) {
                return failed("UNKNOWN", "VISUAL_PREVIEW_UNAVAILABLE", "预览结果暂不可用");
            }
            List<String> names = preview.columns().stream().map(DataSourceObjects.Column::name).toList();
            // A null or empty field list means every column, in source order.
            List<String> fields = request.fields() == null || request.fields().isEmpty() ? names : request.fields();
            // With columns [id, name, age] and fields [age, id], the positions are [2, 0]. A field
            // that is not found gives -1 and rejects the whole request, and a repeated field
            // repeats its column.
            List<Integer> positions = fields.stream().map(names::indexOf).toList();
            if (positions.contains(-1)) {
                return failed("REJECTED", "VISUAL_PREVIEW_FIELD_NOT_FOUND", "预览字段不在源表中");
            }
            List<List<String>> rows = new ArrayList<>();
            // Each row is rebuilt in the requested order. A row shorter than the column list makes
            // get throw, which the RuntimeException handler reports as unavailable.
            for (List<String> row : preview.rows()) rows.add(positions.stream().map(row::get).toList());
            return new VisualPreviewResult("AVAILABLE", "PREVIEWED", List.copyOf(fields), preview.hasNext(),
                    List.copyOf(rows), null, null, LocalDateTime.now());
        } catch (DataSourceOperationException exception) {
            // Every data-source operation failure is reported as outside scope, so a missing
            // source and an inaccessible one look the same.
            return failed("OUTSIDE_SCOPE", "VISUAL_DATA_SOURCE_OUTSIDE_SCOPE", "预览来源不存在或超出当前作用域");
        } catch (RuntimeException exception) {
            return failed("UNKNOWN", "VISUAL_PREVIEW_UNAVAILABLE", "预览结果暂不可用");
        }
    }

    private static VisualPreviewResult failed(String status, String code, String summary) {
        // A failure carries no fields, hasNext false and an empty row list.
        return new VisualPreviewResult(status, "NOT_READ", null, false, List.of(), code, summary, LocalDateTime.now());
    }
}
