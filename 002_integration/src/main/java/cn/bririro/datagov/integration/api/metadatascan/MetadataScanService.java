package cn.bririro.datagov.integration.api.metadatascan;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;

/** Scans tables, columns, keys and partitions of a registered source for native metadata. */
public interface MetadataScanService {

    String database(Source ref);

    SourceIdentity identity(Source ref);

    ScanPage tables(ScanQuery query);

    TableStructure structure(TableQuery query);

    /** A registered source at a known version, read for an actor of an organisation. */
    record Source(long actorId, long orgId, long sourceId, long sourceVersion) implements Serializable {}

    /** The source's database and whether tables sit in schemas below it. */
    record SourceIdentity(String database, boolean schemaLevel) implements Serializable {}

    record ScanQuery(Source source, String cursor, int limit) implements Serializable {}

    record ScanPage(List<Table> tables, String nextCursor, boolean lastPage, LocalDateTime observedAt)
            implements Serializable {}

    record TableQuery(Source source, String database, String schema, String table) implements Serializable {}

    /** A table or view ({@code tableType} Regular or View). */
    record Table(String database, String name, String tableType, String description, String schema)
            implements Serializable {

        public Table(String database, String name, String tableType, String description) {
            this(database, name, tableType, description, null);
        }
    }

    record Field(String name, String dataType, String nativeType, int ordinal, Integer length, Integer precision,
                 Integer scale, Boolean nullable, String constraint, String description, String defaultValue)
            implements Serializable {}

    /** A key: its type, columns and, for a foreign key, the referred table and columns. */
    record Constraint(String type, List<String> columns, String referredTable, List<String> referredColumns)
            implements Serializable {}

    record TableStructure(Table table, List<Field> fields, List<Constraint> constraints, List<String> partitionColumns,
                          String incompleteReason, boolean complete, LocalDateTime observedAt) implements Serializable {}
}
