// Stand-in for the dataops service's file-ingestion preview-source API, called members only.
package cn.bririro.datagov.dataops.api.fileingestion;

import java.io.Serializable;
import java.util.List;

public interface FilePreviewSourceDirectory {

    /** The file source of a selection as the actor may preview it, pinned by the hash of its content. */
    Source current(Selection selection);

    /** Checks field mappings against the selection's target; throws when they do not fit it. */
    void validate(Selection selection, String sourceSha256, List<Mapping> mappings);

    /** A file-ingestion source and, for a review, the table file it loads into. */
    record Selection(Long sourceId, Long targetTableFileId) implements Serializable {}

    /** format is CSV or NDJSON; files lie in inbound/sourceRef/relativePath and match fileNamePattern (a glob). */
    record Source(long actorId, long orgId, Selection selection, String sourceRef, String relativePath,
                  String format, String fileNamePattern, List<Column> targetColumns, String sha256)
            implements Serializable {}

    record Column(String name, String type, Boolean nullable) implements Serializable {}

    record Mapping(String sourceField, String targetColumn, String type, boolean nullable) implements Serializable {}
}
