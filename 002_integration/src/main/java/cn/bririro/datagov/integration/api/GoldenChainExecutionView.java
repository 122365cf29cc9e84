/*
 * Reports one golden-chain run as a snapshot taken at observedAt: the normalized status beside the
 * outside system's own status text, the external identifiers of the run, any error code and
 * summary, and one entry per stage.
 */
package cn.bririro.datagov.integration.api;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;

/** The state of one golden-chain run and of each of its stages. */
public record GoldenChainExecutionView(long runId, String batchNo, String requestId, NormalizedExternalStatus status,
                                       String sourceStatus, String definitionCode, String instanceId,
                                       String seatunnelJobId, String errorCode, String errorSummary,
                                       List<StageView> stages, LocalDateTime observedAt) implements Serializable {

    /**
     * One stage of the run, with its own normalized and source status, attempt number, external
     * object id and error, so each stage reads on its own terms.
     */
    public record StageView(String stage, NormalizedExternalStatus status, int attemptNo, String externalObjectId,
                            String sourceStatus, String errorCode, String errorSummary) implements Serializable {}
}
