/*
 * Runs the JDBC queries behind observation history: the node's current version, the database clock
 * and the observation rows in a window. Each node-reading query filters by node id, organisation
 * scope and the not-deleted flag, so rows outside the caller's scope stay invisible.
 */
package cn.bririro.datagov.integration.collectionnode;

import java.time.LocalDateTime;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
class CollectionNodeHistoryRepository {
    private final JdbcTemplate jdbc;

    /**
     * No matching row throws forbidden, so a deleted node and one in another organisation look the
     * same to the caller.
     */
    long version(long nodeId, long organizationId) {
        return jdbc.query(
                "SELECT version FROM dg_collection_node WHERE node_id=? AND org_scope_id=? AND del_flag='0'",
                (rs, row) -> rs.getLong(1), nodeId, organizationId).stream().findFirst()
                .orElseThrow(CollectionNodeOperationException::forbidden);
    }

    /**
     * Takes the time from the database at microsecond precision, so the window is measured on the
     * database's clock instead of the application server's.
     */
    LocalDateTime now() {
        return jdbc.queryForObject("SELECT CURRENT_TIMESTAMP(6)", LocalDateTime.class);
    }

    List<CollectionNodeHistory.Point> points(long nodeId, long organizationId,
            LocalDateTime from, LocalDateTime to, int limit) {
        return jdbc.query("""
                SELECT o.observation_id,o.observed_at,o.completed_at,o.observation_status,o.verified_response,
                  CASE WHEN o.source_endpoint=CONCAT(n.entry_url,'/overview') THEN 1 ELSE 0 END AS current_endpoint,
                  o.total_slot,o.unassigned_slot,o.running_jobs,o.workers
                FROM dg_collection_node_observation o JOIN dg_collection_node n ON n.node_id=o.node_id
                WHERE n.node_id=? AND n.org_scope_id=? AND n.del_flag='0' AND o.del_flag='0'
                  AND o.observed_at>=? AND o.observed_at<=?
                ORDER BY o.observed_at DESC,o.observation_id DESC LIMIT ?
                """, (rs, row) -> new CollectionNodeHistory.Point(Long.toString(rs.getLong("observation_id")),
                        rs.getTimestamp("observed_at").toLocalDateTime(),
                        rs.getTimestamp("completed_at") == null ? null : rs.getTimestamp("completed_at").toLocalDateTime(),
                        rs.getString("observation_status"), "1".equals(rs.getString("verified_response")),
                        rs.getBoolean("current_endpoint"), rs.getObject("total_slot", Long.class),
                        rs.getObject("unassigned_slot", Long.class), rs.getObject("running_jobs", Long.class),
                        rs.getObject("workers", Long.class)), nodeId, organizationId, from, to, limit);
    }
}
