/*
 * Groups the request and response records of the file preview endpoints: listing files for a
 * source selection, observing one file's parse result, asking for AI explanations of selected
 * keys, and reviewing selected keys into mappings. There is no logic here; the records are only
 * carriers between the controller and the service.
 */
package cn.bririro.datagov.integration.aiassistant;

import cn.bririro.datagov.dataops.api.fileingestion.FilePreviewSourceDirectory;

import java.time.Instant;
import java.util.List;

final class FilePreviewApi {
    private FilePreviewApi() {
    }

    /**
     * expectedSha256 carries the hash the caller expects, and fileName picks one entry from the
     * selected source.
     */
    record Request(FilePreviewSourceDirectory.Selection selection, String fileName, String expectedSha256) {
    }

    record FileEntry(String name, long bytes) {
    }

    record Listing(List<FileEntry> files, String sourceSha256) {
    }

    /**
     * Per-field counts of missing, null and empty occurrences plus the longest length observed.
     */
    record Field(String key, String name, List<String> observedKinds, int missing, int nulls, int empty,
                 int maximumLength) {
    }

    record Issue(String code, int record, int physicalLine) {
    }

    record Parsed(String state, int records, List<Field> fields, List<Issue> issues) {
    }

    /**
     * Combines the parse result with hashes of the content, source, grant and evidence, the
     * observation time and the parser version.
     */
    record Observation(String fileName, long bytes, String contentSha256, String sourceSha256,
                       String grantSha256, String evidenceSha256, Instant observedAt, String parserVersion,
                       Parsed parsed, List<FilePreviewSourceDirectory.Column> targetColumns) {
    }

    record AssistRequest(Request source, String requestId, String prompt, List<String> selectedKeys) {
    }

    record Suggestion(String key, String explanation) {
    }

    record AssistResult(String state, String code, String evidenceSha256, List<Suggestion> suggestions) {
    }

    record ReviewRequest(Request source, List<String> selectedKeys) {
    }

    record Review(String evidenceSha256, List<FilePreviewSourceDirectory.Mapping> mappings) {
    }
}
