package cn.bririro.datagov.integration.api.storage;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;

/** One telemetry dimension (CAPACITY, GROWTH, HOT, FRAGMENTATION, USAGE) with its evidence and values. */
public record StorageTelemetryDimension(String dimension, String status, String source, String sourceIdentity,
                                        LocalDateTime observedAt, String freshness, String errorCode,
                                        String errorSummary, Long totalBytes, Long usedBytes, Long availableBytes,
                                        Long bytes, BigDecimal percent, String comparisonFingerprint,
                                        String fingerprintMethod) implements Serializable {}
