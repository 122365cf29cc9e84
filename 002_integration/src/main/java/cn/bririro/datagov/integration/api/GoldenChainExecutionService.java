package cn.bririro.datagov.integration.api;

/** Runs the M2 golden chain and reports its state. */
public interface GoldenChainExecutionService {

    GoldenChainExecutionView start(GoldenChainCommand command);

    GoldenChainExecutionView status(long runId, boolean shortTimeoutProbe);
}
