/*
 * Declares one entry point, query, which takes a set of tables, the joins between them and an
 * analytics plan, and returns an AnalyticsQuery.Result. Tables are referred to by their alias. A
 * Join names a dimension alias, and each Key pairs a fact field with a dimension field. A Field
 * maps a table alias and a column to an output name.
 */
package cn.bririro.datagov.integration.api.datasource;

import cn.bririro.datagov.integration.api.tablefile.AnalyticsExecution;
import cn.bririro.datagov.integration.api.tablefile.AnalyticsQuery;

import java.io.Serializable;
import java.util.List;

/** Runs a semantic-model plan (a fact table joined to dimension tables) against a registered source. */
public interface DataSourceSemanticQueryApi {

    AnalyticsQuery.Result query(Query query);

    record Table(String alias, String tableId, List<String> allowedColumns) implements Serializable {}

    record Key(String factField, String dimensionField) implements Serializable {}

    record Join(String dimensionAlias, String type, List<Key> keys) implements Serializable {}

    record Field(String tableAlias, String column, String name) implements Serializable {}

    record Query(long actorId, long departmentId, List<Table> tables, List<Join> joins, List<Field> fields,
                 AnalyticsQuery.Plan plan, String action, AnalyticsExecution execution) implements Serializable {

        /**
         * Leaves execution null for callers that give no AnalyticsExecution.
         */
        public Query(long actorId, long departmentId, List<Table> tables, List<Join> joins, List<Field> fields,
                     AnalyticsQuery.Plan plan, String action) {
            this(actorId, departmentId, tables, joins, fields, plan, action, null);
        }
    }
}
