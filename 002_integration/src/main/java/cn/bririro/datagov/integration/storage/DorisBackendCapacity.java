/*
 * Holds one Doris backend's capacity evidence: liveness, decommission flag, heartbeat time, byte
 * counts and reported usage percent.
 */
package cn.bririro.datagov.integration.storage;

import java.math.BigDecimal;
import java.time.LocalDateTime;

record DorisBackendCapacity(
        String backendId,
        boolean alive,
        boolean decommissioned,
        LocalDateTime lastHeartbeat,
        long totalBytes,
        long availableBytes,
        long dataUsedBytes,
        long trashUsedBytes,
        BigDecimal reportedUsedPercent,
        String version,
        String sourceStatus) {

    /**
     * Shorter form for sources without data or trash readings. Zero passes the telemetry adapter's
     * range checks, and sourceStatus is left null.
     */
    DorisBackendCapacity(
            String backendId,
            boolean alive,
            boolean decommissioned,
            LocalDateTime lastHeartbeat,
            long totalBytes,
            long availableBytes,
            BigDecimal reportedUsedPercent,
            String version) {
        this(backendId, alive, decommissioned, lastHeartbeat, totalBytes, availableBytes,
                0L, 0L, reportedUsedPercent, version, null);
    }
}
