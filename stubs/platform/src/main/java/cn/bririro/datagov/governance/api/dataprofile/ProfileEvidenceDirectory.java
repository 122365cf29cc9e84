// Stand-in for the governance service's profile-evidence directory API, called members only.
package cn.bririro.datagov.governance.api.dataprofile;

import java.io.Serializable;
import java.time.Instant;
import java.util.List;

public interface ProfileEvidenceDirectory {

    /** The saved profile evidence of the selected snapshot columns, as governance holds it now. */
    Context current(Selection selection);

    record Selection(long snapshotId, List<String> columns) implements Serializable {}

    /** The saved counts of one column; rates are decimal strings. */
    record Column(String key, String name, long nullCount, String nullRate, long distinctCount, String distinctRate)
            implements Serializable {}

    record Context(Selection selection, String sourceLabel, long rowCount, Instant observedAt,
                   String observationScope, List<Column> columns, String contextSha256) implements Serializable {}
}
