package cn.bririro.datagov.integration.api;

import java.io.Serializable;

/** Starts one run of the M2 golden chain. */
public record GoldenChainCommand(Long runId, Long snapshotId, String batchNo, String requestId,
                                 String payloadSha256, String runType, Long parentRunId, boolean failHiveOnce,
                                 boolean forceUnknownProbe) implements Serializable {}
