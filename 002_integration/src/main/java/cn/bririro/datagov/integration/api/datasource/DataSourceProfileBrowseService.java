/*
 * Declares the contract the data-profile pages use to browse. The sources method pages sources by
 * keyword, the objects method pages one source's objects at a stated version, level, catalog and
 * schema, and physicalFields resolves a source's fields against the expected columns. Each query
 * carries a cursor and a page size. Each page answers with a State, a nextCursor, a hasMore flag
 * and the time it was observed.
 */
package cn.bririro.datagov.integration.api.datasource;

import cn.bririro.datagov.integration.api.profilephysical.ProfilePhysicalDirectory;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;

/** Pages the sources, objects and fields the data-profile pages may read, for the signed-in caller. */
public interface DataSourceProfileBrowseService {

    void requireExecutionScope(long actorId, long departmentId);

    ProfilePhysicalDirectory.Result physicalFields(long sourceId, String physicalSource, long physicalSourceVersion,
                                                   List<String> expectedColumns);

    SourcePage sources(SourceQuery query);

    ObjectPage objects(ObjectQuery query);

    enum State { AVAILABLE, CHANGED, DENIED, INVALID, UNAVAILABLE }

    record SourceQuery(String keyword, String cursor, int pageSize) implements Serializable {}

    record Source(long sourceId, String name, String type, long sourceVersion, String status) implements Serializable {}

    record SourcePage(State state, List<Source> rows, String nextCursor, boolean hasMore, LocalDateTime observedAt)
            implements Serializable {}

    record ObjectQuery(long sourceId, long sourceVersion, String level, String catalog, String schema, String keyword,
                       String cursor, int pageSize) implements Serializable {}

    record SourceObject(String catalog, String schema, String name, String kind) implements Serializable {}

    /**
     * Echoes sourceId and sourceVersion, so a caller can tell which source version the rows were
     * read from.
     */
    record ObjectPage(State state, List<SourceObject> rows, String nextCursor, boolean hasMore, long sourceId,
                      long sourceVersion, LocalDateTime observedAt) implements Serializable {}
}
