/*
 * Holds the records returned by the observation history query: one Point per observation and a
 * View wrapping the window, truncation flag and points.
 */
package cn.bririro.datagov.integration.collectionnode;

import java.time.LocalDateTime;
import java.util.List;

public final class CollectionNodeHistory {
    private CollectionNodeHistory() {
    }

    /**
     * Counts are boxed so unverified or missing values can be null.
     */
    public record Point(String observationId, LocalDateTime observedAt, LocalDateTime completedAt,
            String status, boolean verified, boolean currentEndpoint, Long totalSlot,
            Long unassignedSlot, Long runningJobs, Long workers) {
    }

    public record View(String nodeId, long nodeVersion, int hours, LocalDateTime from, LocalDateTime to,
            String timeBasis, boolean truncated, int limit, List<Point> points) {
    }
}
