/*
 * Returns a node's observation history for the last 24, 168 or 720 hours, oldest first and capped
 * at 500 points. It checks the node version in the caller's organisation both before and after
 * reading, and it looks up the actor again. A node edit or session change during the read
 * therefore becomes a conflict or forbidden instead of stale data. Each point is normalised by
 * bounded, so counts appear only for verified ONLINE observations.
 */
package cn.bririro.datagov.integration.collectionnode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class CollectionNodeHistoryService {
    /**
     * Maximum points per response, also echoed in the View.
     */
    static final int LIMIT = 500;
    private final CollectionNodeActorProvider actors;
    private final CollectionNodeHistoryRepository repository;

    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW,
            isolation = Isolation.READ_COMMITTED)
    public CollectionNodeHistory.View history(long nodeId, long nodeVersion, int hours) {
        // nodeVersion 0 is accepted; only negative versions and non-positive ids fail.
        if (nodeId <= 0 || nodeVersion < 0 || !Set.of(24, 168, 720).contains(hours)) {
            throw CollectionNodeOperationException.validation("请选择有效节点版本及 24 小时、7 天或 30 天范围");
        }
        var actor = actors.current();
        if (repository.version(nodeId, actor.orgScopeId()) != nodeVersion) {
            throw changed();
        }
        var to = repository.now();
        if (to == null) {
            throw CollectionNodeOperationException.conflict("观察时间范围不可用，请刷新");
        }
        // For hours 168 the window runs from seven days before the database time up to that time.
        var from = to.minusHours(hours);
        // One extra row is fetched to detect truncation.
        var raw = repository.points(nodeId, actor.orgScopeId(), from, to, LIMIT + 1);
        // Rows arrive newest first, so limiting keeps the 500 most recent and reversing puts them
        // oldest first.
        var points = new ArrayList<>(raw.stream().limit(LIMIT).map(CollectionNodeHistoryService::bounded)
                .toList());
        Collections.reverse(points);
        // Actor is a record, so this compares user, scope and role set by value.
        if (!actor.equals(actors.current())) {
            throw CollectionNodeOperationException.forbidden();
        }
        if (repository.version(nodeId, actor.orgScopeId()) != nodeVersion) {
            throw changed();
        }
        return new CollectionNodeHistory.View(Long.toString(nodeId), nodeVersion, hours, from,
                to, "PLATFORM_RECORDED_LOCAL_TIME", raw.size() > LIMIT, LIMIT, List.copyOf(points));
    }

    static CollectionNodeHistory.Point bounded(CollectionNodeHistory.Point point) {
        // An observation is complete only if it has both times and did not finish before it
        // started; for example, completed 10:00 with observed 10:05 gives UNKNOWN, unverified,
        // with all counts null.
        boolean completed = point.completedAt() != null && point.observedAt() != null
                && !point.completedAt().isBefore(point.observedAt());
        String status = point.completedAt() == null ? "IN_PROGRESS" : completed && point.status() != null
                && Set.of("ONLINE", "UNREACHABLE", "UNKNOWN").contains(point.status())
                ? point.status() : "UNKNOWN";
        // ONLINE survives only when verified; an unverified ONLINE becomes UNKNOWN.
        boolean verified = completed && point.verified() && "ONLINE".equals(status);
        if ("ONLINE".equals(status) && !verified) {
            status = "UNKNOWN";
        }
        return new CollectionNodeHistory.Point(point.observationId(), point.observedAt(),
                point.completedAt(), status, verified, point.currentEndpoint(),
                verified ? count(point.totalSlot()) : null,
                verified ? count(point.unassignedSlot()) : null,
                verified ? count(point.runningJobs()) : null,
                verified ? count(point.workers()) : null);
    }

    private static Long count(Long value) {
        // Negative counts are hidden as null.
        return value == null || value < 0 ? null : value;
    }

    private static CollectionNodeOperationException changed() {
        return CollectionNodeOperationException.conflict("节点已变化，请重新打开详情");
    }
}
