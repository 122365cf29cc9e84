/*
 * Gives unified ingestion a paged list of a registered source's tables and the columns of one
 * table, each scoped by actor, organization, source and catalog. Both answers report a status
 * string and reuse the object, column and table-comment types of DataSourceObjects.
 */
package cn.bririro.datagov.integration.api.tablefile;

import cn.bririro.datagov.integration.api.datasource.DataSourceObjects;

import java.io.Serializable;
import java.util.List;

/** The tables and columns of a registered source, for unified ingestion. */
public interface UnifiedIngestionSourceService {

    DirectoryResult tables(long actorId, long orgId, long sourceId, String catalog, String keyword, int pageNum,
                           int pageSize);

    SchemaResult schema(long actorId, long orgId, long sourceId, String catalog, String table);

    /** {@code status}: AVAILABLE, DENIED or UNAVAILABLE. */
    record DirectoryResult(String status, List<DataSourceObjects.ObjectEntry> tables, int total, int pageNum,
                           int pageSize, String message) implements Serializable {}

    record SchemaResult(String status, List<DataSourceObjects.Column> columns, String message,
                        DataSourceObjects.SourceTableComment tableComment) implements Serializable {

        /**
         * Shorter form that fills tableComment with SourceTableComment.unknown(), so the field is
         * set even when no comment was read.
         */
        public SchemaResult(String status, List<DataSourceObjects.Column> columns, String message) {
            this(status, columns, message, DataSourceObjects.SourceTableComment.unknown());
        }
    }
}
