// Stand-in for the governance service's metric-history policy API, called members only.
package cn.bririro.datagov.governance.api.nativemetadata;

import java.io.Serializable;
import java.time.Instant;
import java.util.List;

public interface MetricHistoryPolicyDirectory {

    /** Decides whether an actor may read (or export, or alert on) a metric result over these columns. */
    Decision require(Request request);

    record Column(String name, String nativeType, Integer precision, Integer scale, Boolean nullable)
            implements Serializable {}

    record Request(long actorId, long departmentId, long sourceId, long sourceVersion, String sourceReference,
                   String structureSha256, List<Column> columns, List<String> fields, String action,
                   String evidenceSha256) implements Serializable {}

    record Decision(boolean allowed, String fingerprint, Instant checkedAt) implements Serializable {}
}
