/*
 * Declares one lookup, query, that answers with a status string and an Entry per source, carrying
 * its credential flag, preview eligibility and reason.
 */
package cn.bririro.datagov.integration.api.datasource;

import java.io.Serializable;
import java.util.List;

/** The organisation's registered sources, for other services. */
public interface DataSourceDirectoryService {

    Result query(long actorId, long orgId, List<Long> ids, String keyword, int limit);

    /**
     * The version lets a caller tell whether a source changed since it was read.
     */
    record Entry(long id, String name, String type, String status, boolean credentialConfigured,
                 boolean previewEligible, String reason, String databaseName, long version) implements Serializable {}

    record Result(String status, List<Entry> entries) implements Serializable {}
}
