// Stand-in for the dataops service's golden-run stage directory API, called members only.
package cn.bririro.datagov.dataops.api.golden;

import java.io.Serializable;

public interface GoldenRunStageDirectory {

    /** The registration of one golden-chain run, which the stage rows of this service belong to. */
    Binding current(String runId);

    record Binding(String runId, long version, String batchNo, String requestId, String status, String runType,
                   String updatedAt, String fingerprint) implements Serializable {}
}
