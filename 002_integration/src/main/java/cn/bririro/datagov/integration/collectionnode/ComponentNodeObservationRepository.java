/*
 * Reads collection nodes of one org scope through JDBC, skipping soft-deleted rows (del_flag '0').
 * page counts matching nodes and lists one page of them, newest node id first. read loads one node
 * with its latest observation row into a Snapshot, where flags stored as '1' become booleans and
 * nullable numbers and times stay null.
 */
package cn.bririro.datagov.integration.collectionnode;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
class ComponentNodeObservationRepository {
    private final JdbcTemplate jdbc;

    /**
     * Uses two queries, a count and a LIMIT/OFFSET slice. The offset is (page - 1) * size, so page
     * 3 with size 20 skips 40 rows and returns rows 41 to 60.
     */
    ComponentNodeObservationApi.Page page(long orgId, int page, int size) {
        var total = jdbc.queryForObject(
                "SELECT COUNT(*) FROM dg_collection_node WHERE org_scope_id=? AND del_flag='0'",
                Long.class,
                orgId);
        var rows = jdbc.query(
                """
                SELECT node_id,node_name,version,declared_role,platform_status FROM dg_collection_node
                WHERE org_scope_id=? AND del_flag='0' ORDER BY node_id DESC LIMIT ? OFFSET ?
                """,
                (rs, ignored) -> new ComponentNodeObservationApi.Candidate(
                        Long.toString(rs.getLong("node_id")),
                        rs.getString("node_name"),
                        rs.getLong("version"),
                        rs.getString("declared_role"),
                        rs.getString("platform_status")),
                orgId,
                size,
                (page - 1) * size);
        // A null count is reported as 0, and the rows are copied into an unmodifiable list.
        return new ComponentNodeObservationApi.Page(total == null ? 0 : total, List.copyOf(rows));
    }

    /**
     * The LEFT JOIN keeps a node with no observation, or whose last observation is deleted; its
     * observation columns then come back null.
     */
    Snapshot read(long orgId, long nodeId) {
        var values = jdbc.query(
                """
                SELECT n.node_id,n.org_scope_id,n.version,n.declared_role,n.platform_status,
                  n.observation_status AS node_status,n.observation_stale,n.refresh_in_progress,n.entry_url,
                  n.last_observation_id,n.last_request_id,o.observation_id,o.node_id AS observation_node_id,
                  o.request_id,o.source_endpoint,o.observation_status,o.verified_response,o.project_version,
                  o.git_commit_abbrev,o.error_code,o.observed_at,o.completed_at,o.version AS observation_version,
                  o.total_slot,o.unassigned_slot,o.running_jobs,o.finished_jobs,o.failed_jobs,o.pending_jobs,o.cancelled_jobs,o.workers
                FROM dg_collection_node n LEFT JOIN dg_collection_node_observation o
                  ON o.observation_id=n.last_observation_id AND o.del_flag='0'
                WHERE n.node_id=? AND n.org_scope_id=? AND n.del_flag='0'
                """,
                (rs, ignored) -> map(rs),
                nodeId,
                orgId);
        // A node that is missing, deleted or in another org yields zero rows and is reported as
        // forbidden rather than not found.
        if (values.size() != 1) {
            throw CollectionNodeOperationException.forbidden();
        }
        return values.getFirst();
    }

    /**
     * Flags count as true only for the string '1', so null or any other value is false. The eight
     * counters are collected with Arrays.asList because some may be null, in the order total
     * slots, unassigned slots, running, finished, failed, pending and cancelled jobs, then
     * workers.
     */
    static Snapshot map(ResultSet rs) throws SQLException {
        return new Snapshot(
                rs.getLong("node_id"),
                rs.getLong("org_scope_id"),
                rs.getLong("version"),
                rs.getString("declared_role"),
                rs.getString("platform_status"),
                rs.getString("node_status"),
                "1".equals(rs.getString("observation_stale")),
                "1".equals(rs.getString("refresh_in_progress")),
                rs.getString("entry_url"),
                number(rs, "last_observation_id"),
                rs.getString("last_request_id"),
                number(rs, "observation_id"),
                number(rs, "observation_node_id"),
                rs.getString("request_id"),
                rs.getString("source_endpoint"),
                rs.getString("observation_status"),
                "1".equals(rs.getString("verified_response")),
                rs.getString("project_version"),
                rs.getString("git_commit_abbrev"),
                rs.getString("error_code"),
                time(rs, "observed_at"),
                time(rs, "completed_at"),
                number(rs, "observation_version"),
                Arrays.asList(number(rs, "total_slot"), number(rs, "unassigned_slot"), number(rs, "running_jobs"),
                        number(rs, "finished_jobs"), number(rs, "failed_jobs"), number(rs, "pending_jobs"),
                        number(rs, "cancelled_jobs"), number(rs, "workers")));
    }

    /**
     * getLong returns 0 for SQL NULL, so wasNull is checked to keep NULL as null and a real 0 as
     * 0.
     */
    private static Long number(ResultSet rs, String key) throws SQLException {
        var value = rs.getLong(key);
        return rs.wasNull() ? null : Long.valueOf(value);
    }

    /**
     * A NULL timestamp becomes null instead of failing the conversion.
     */
    private static LocalDateTime time(ResultSet rs, String key) throws SQLException {
        var timestamp = rs.getTimestamp(key);
        return timestamp == null ? null : timestamp.toLocalDateTime();
    }

    /**
     * Node columns come first and the joined observation columns follow. All observation fields
     * are null or false when no observation row matched.
     */
    record Snapshot(
            long nodeId,
            long orgId,
            long version,
            String role,
            String platformStatus,
            String nodeStatus,
            boolean stale,
            boolean refreshing,
            String endpoint,
            Long lastObservationId,
            String lastRequest,
            Long observationId,
            Long observationNode,
            String observationRequest,
            String sourceEndpoint,
            String status,
            boolean verified,
            String runtimeVersion,
            String commit,
            String errorCode,
            LocalDateTime observedAt,
            LocalDateTime completedAt,
            Long observationVersion,
            List<Long> counters) {}
}
