/*
 * Wraps the list of StorageTelemetryDimension entries one telemetry observation returns.
 */
package cn.bririro.datagov.integration.api.storage;

import java.io.Serializable;
import java.util.List;

public record StorageTelemetryResult(List<StorageTelemetryDimension> dimensions) implements Serializable {}
