/*
 * Exposes golden-chain start and status over Dubbo and passes each call unchanged to the
 * orchestrator, where all workflow and stage logic lives.
 */
package cn.bririro.datagov.integration.m2;

import cn.bririro.datagov.integration.api.GoldenChainCommand;
import cn.bririro.datagov.integration.api.GoldenChainExecutionService;
import cn.bririro.datagov.integration.api.GoldenChainExecutionView;

import org.apache.dubbo.config.annotation.DubboService;

/**
 * The 910000 ms timeout leaves room beyond the orchestrator's 900 one-second poll sleeps, and
 * retries = 0 keeps Dubbo from re-sending a start call.
 */
@DubboService(timeout = 910000, retries = 0, register = false)
@lombok.AllArgsConstructor
public class M2GoldenExecutionService implements GoldenChainExecutionService {

    private final M2GoldenOrchestrator orchestrator;

    @Override
    public GoldenChainExecutionView start(GoldenChainCommand command) {
        return orchestrator.start(command);
    }

    @Override
    public GoldenChainExecutionView status(long runId, boolean shortTimeoutProbe) {
        return orchestrator.reconcile(runId, shortTimeoutProbe);
    }
}
