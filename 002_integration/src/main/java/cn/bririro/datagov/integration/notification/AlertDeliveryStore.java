/*
 * Persists delivery receipts in the dg_alert_external_delivery table through JdbcTemplate, looked
 * up by organisation, actor and request key among rows not flagged as deleted. The reserve method
 * inserts an UNKNOWN row awaiting its receipt before sending, finish updates only a row still
 * awaiting its receipt, and cancelUnsubmitted inserts a CANCELLED row. Both inserts treat a
 * duplicate-key error as the sign that another writer already took the key. Each write runs in a
 * new transaction, so it commits independently of any transaction the caller holds.
 */
package cn.bririro.datagov.integration.notification;

import cn.bririro.datagov.integration.api.notification.ExternalAlertDeliveryService;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.springframework.dao.DuplicateKeyException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Repository
class AlertDeliveryStore {

    private final JdbcTemplate jdbc;

    AlertDeliveryStore(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    /**
     * Keeps the stored command hash next to the receipt, so callers can detect the same key being
     * reused for a different command.
     */
    record Stored(String hash, ExternalAlertDeliveryService.Receipt receipt) {}

    Stored get(ExternalAlertDeliveryService.Scope scope, String key) {
        var rows = jdbc.query("SELECT * FROM dg_alert_external_delivery WHERE org_id=? AND actor_id=? AND request_key=? AND del_flag='0'",
                (rs, rowNum) -> new Stored(rs.getString("command_sha256"), receipt(rs)),
                scope.orgId(), scope.actorId(), key);
        // Only the first row is used, and null is returned when the key has no live row.
        return rows.isEmpty() ? null : rows.getFirst();
    }

    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public boolean reserve(ExternalAlertDeliveryService.Command command, String hash,
                           AlertDeliveryProperties.Channel channel, String targetLabel) {
        try {
            return jdbc.update("""
                    INSERT INTO dg_alert_external_delivery
                      (org_id,actor_id,request_key,event_id,event_version,command_sha256,channel_id,channel_label,
                       target_key,target_label,delivery_state,safe_code,started_at,create_dept,create_by,update_by)
                    VALUES (?,?,?,?,?,?,?,?,?,?,'UNKNOWN','AWAITING_RECEIPT',CAST(SYS_EXTRACT_UTC(SYSTIMESTAMP) AS TIMESTAMP(3)),?,?,?)
                    """, command.scope().orgId(), command.scope().actorId(), command.requestKey(),
                    command.eventId(), command.eventVersion(), hash, channel.getId(), channel.getLabel(),
                    command.targetKey(), targetLabel, command.scope().orgId(), command.scope().actorId(),
                    command.scope().actorId()) == 1;
        } catch (DuplicateKeyException existing) {
            // A duplicate key means the request key is already taken, which is reported as false
            // instead of an error.
            return false;
        }
    }

    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void finish(ExternalAlertDeliveryService.Command command, AlertDeliveryTransport.Result result) {
        // Matches on the recomputed hash and on AWAITING_RECEIPT, so a row that is already
        // finished or cancelled stays unchanged and a second finish updates nothing; the update
        // count is ignored.
        jdbc.update("""
                UPDATE dg_alert_external_delivery SET delivery_state=?,safe_code=?,completed_at=CAST(SYS_EXTRACT_UTC(SYSTIMESTAMP) AS TIMESTAMP(3)),
                    update_time=CURRENT_TIMESTAMP(3),version=version+1
                 WHERE org_id=? AND actor_id=? AND request_key=? AND command_sha256=? AND safe_code='AWAITING_RECEIPT' AND del_flag='0'
                """, result.state(), result.code(), command.scope().orgId(), command.scope().actorId(),
                command.requestKey(), AlertDeliveryService.hash(command));
    }

    List<ExternalAlertDeliveryService.Receipt> history(ExternalAlertDeliveryService.Scope scope, long eventId) {
        // Newest first by start time, with ties ordered by request key, and capped at 50 rows.
        return jdbc.query("SELECT * FROM dg_alert_external_delivery WHERE org_id=? AND actor_id=? AND event_id=? AND del_flag='0' ORDER BY started_at DESC,request_key LIMIT 50",
                (rs, rowNum) -> receipt(rs), scope.orgId(), scope.actorId(), eventId);
    }

    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void cancelUnsubmitted(ExternalAlertDeliveryService.Scope scope, long eventId, String key) {
        try {
            // If the key already has a row, this insert fails on the duplicate and the existing
            // row is kept as it is; the new row records no channel or target, only placeholders.
            jdbc.update("""
                    INSERT INTO dg_alert_external_delivery
                     (org_id,actor_id,request_key,event_id,event_version,command_sha256,channel_id,channel_label,
                      target_key,target_label,delivery_state,safe_code,started_at,completed_at,create_dept,create_by,update_by)
                    VALUES (?,?,?,?,0,?,'-','未开始','-','未开始','CANCELLED','REQUEST_CANCELLED',CAST(SYS_EXTRACT_UTC(SYSTIMESTAMP) AS TIMESTAMP(3)),CAST(SYS_EXTRACT_UTC(SYSTIMESTAMP) AS TIMESTAMP(3)),?,?,?)
                    """, scope.orgId(), scope.actorId(), key, eventId, "0".repeat(64),
                    scope.orgId(), scope.actorId(), scope.actorId());
        } catch (DuplicateKeyException ignored) { }
    }

    /**
     * Maps one row to a receipt; completed_at stays null until finish sets it, while a
     * cancellation row sets it at insert.
     */
    private static ExternalAlertDeliveryService.Receipt receipt(ResultSet rs) throws SQLException {
        return new ExternalAlertDeliveryService.Receipt(rs.getString("request_key"), rs.getLong("event_id"),
                rs.getString("channel_id"), rs.getString("channel_label"), rs.getString("target_key"),
                rs.getString("target_label"), rs.getString("delivery_state"), rs.getString("safe_code"),
                instant(rs, "started_at"), instant(rs, "completed_at"));
    }

    private static Instant instant(ResultSet rs, String name) throws SQLException {
        // Reads timestamps as UTC, matching the SYS_EXTRACT_UTC values the writes store, so the
        // Instants are not shifted by the JVM's default time zone.
        Timestamp value = rs.getTimestamp(name, Calendar.getInstance(TimeZone.getTimeZone("UTC")));
        return value == null ? null : value.toInstant();
    }
}
