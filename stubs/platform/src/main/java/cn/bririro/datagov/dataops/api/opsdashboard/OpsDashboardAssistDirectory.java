// Stand-in for the dataops service's operations-dashboard assist directory API, called members only.
package cn.bririro.datagov.dataops.api.opsdashboard;

import java.io.Serializable;
import java.util.List;

public interface OpsDashboardAssistDirectory {

    /** The selected runs of one dashboard window as they are recorded now, echoing the selection. */
    Evidence current(Selection selection);

    enum Source { BATCH_INGESTION, FILE_INGESTION, TRANSFORMATION, DATA_TEST }

    /** The dashboard window the runs were picked from. */
    record Query(String capability, String startedFrom, String startedTo) implements Serializable {}

    /** A picked run as the dashboard listed it, with the fingerprint of its record then. */
    record Reference(String key, Source source, String runId, String fingerprint) implements Serializable {}

    /** fingerprint: the hash of the query and the picked references. */
    record Selection(Query query, List<Reference> rows, String fingerprint) implements Serializable {}

    record Row(String key, Source source, String runId, String fingerprint, String status, String windowTime,
               String timeBasis, String startedAt, String completedAt, boolean errorRecorded,
               List<String> errorMarkers) implements Serializable {}

    record Evidence(Selection selection, List<Row> rows, Long totalRuns, boolean truncated, String scopeNote)
            implements Serializable {}
}
