package cn.bririro.datagov.integration.api.datasource;

import cn.bririro.datagov.integration.api.tablefile.AnalyticsExecution;
import cn.bririro.datagov.integration.api.tablefile.AnalyticsQuery;

import java.io.Serializable;
import java.util.List;

/** Runs a compiled BI or API analytics plan against a registered source. */
public interface DataSourceBiQueryApi {

    AnalyticsQuery.Result query(Query query);

    record Query(long actorId, long departmentId, String tableId, String action, AnalyticsQuery.Plan plan,
                 List<String> allowedColumns, AnalyticsExecution execution) implements Serializable {}
}
