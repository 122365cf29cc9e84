package cn.bririro.datagov.integration.api.tablefile;

import cn.bririro.datagov.integration.api.datasource.DataSourceObjects;

import java.io.Serializable;
import java.util.List;

/** The tables and columns of a registered source, for unified ingestion. */
public interface UnifiedIngestionSourceService {

    DirectoryResult tables(long actorId, long orgId, long sourceId, String catalog, String keyword, int pageNum,
                           int pageSize);

    SchemaResult schema(long actorId, long orgId, long sourceId, String catalog, String table);

    /** {@code status} is AVAILABLE, DENIED or UNAVAILABLE; {@code message} says why when it is not AVAILABLE. */
    record DirectoryResult(String status, List<DataSourceObjects.ObjectEntry> tables, int total, int pageNum,
                           int pageSize, String message) implements Serializable {}

    /** A table's columns and its comment as the source reported it. */
    record SchemaResult(String status, List<DataSourceObjects.Column> columns, String message,
                        DataSourceObjects.SourceTableComment sourceComment) implements Serializable {

        public SchemaResult(String status, List<DataSourceObjects.Column> columns, String message) {
            this(status, columns, message, DataSourceObjects.SourceTableComment.unknown());
        }
    }
}
