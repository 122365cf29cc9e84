/*
 * Reads a run's stage rows as read-only snapshots, with the stage timestamps turned into ISO-8601
 * LocalDateTime text.
 */
package cn.bririro.datagov.integration.m2;

import java.sql.Timestamp;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
public class GoldenStageProjectionRepository {

    private final JdbcTemplate jdbc;

    /**
     * Rows not marked deleted come back in pipeline order via FIELD, ties broken by stage_id,
     * capped at six; a name outside the list gets FIELD value 0 and sorts first, and a run with no
     * rows gives an empty list.
     */
    public List<Saved> current(long runId) {
        return jdbc.query("""
                SELECT stage_id,run_id,batch_no,request_id,stage_name,stage_status,attempt_no,version,
                       started_at,completed_at,update_time,last_error_code
                FROM dg_golden_stage WHERE run_id=? AND del_flag='0'
                ORDER BY FIELD(stage_name,'SEATUNNEL','HIVE','DORIS','OPENMETADATA','FINALIZE'),stage_id LIMIT 6
                """, (rs, rowNum) -> new Saved(rs.getLong(1), rs.getLong(2), rs.getString(3), rs.getString(4),
                rs.getString(5), rs.getString(6), rs.getInt(7), rs.getLong(8), time(rs.getTimestamp(9)),
                time(rs.getTimestamp(10)), time(rs.getTimestamp(11)), rs.getString(12)), runId);
    }

    /**
     * Null stays null so that unset started, completed or update times show as absent.
     */
    private static String time(Timestamp value) { return value == null ? null : value.toLocalDateTime().toString(); }

    public record Saved(long stageId,long runId,String batchNo,String requestId,String name,String status,int attempts,
                        long version,String startedAt,String completedAt,String updatedAt,String errorCode) {}
}
