package cn.bririro.datagov.integration.api.storage;

import java.io.Serializable;

/** A storage endpoint whose capacity telemetry is observed. */
public record StorageTelemetryCommand(String externalInstanceId, String endpointHost, int endpointPort,
                                      boolean tlsEnabled, String serviceAccount, String secretRef,
                                      String catalogName, int timeoutMillis) implements Serializable {}
