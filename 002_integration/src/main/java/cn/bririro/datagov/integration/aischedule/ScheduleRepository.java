/*
 * Stores and reads assistant schedule plans, their runs and idempotent request receipts with plain
 * SQL through JdbcTemplate. Plans live in dg_assistant_schedule as plan_json plus columns that
 * change on their own, while each run in dg_assistant_schedule_run keeps the plan JSON as it was
 * when the run was queued. The usual path is: due() lists plans whose next run has come, queue()
 * writes a QUEUED or SKIPPED run and advances the plan, queued() and claim() move a run to
 * RUNNING, reserve() and bindInputs() attach tokens and inputs, finish() records the outcome, and
 * reconcile() closes runs whose deadline has passed. The FOR UPDATE reads keep their locks only
 * until the surrounding transaction ends, so their effect depends on callers running them inside
 * one.
 */
package cn.bririro.datagov.integration.aischedule;

import cn.bririro.common.core.domain.PageResult;
import cn.bririro.datagov.integration.api.aiassistant.AiProviderApi;
import cn.bririro.datagov.integration.api.aiassistant.AssistantScheduleInputDirectory;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.List;
import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

import tools.jackson.databind.json.JsonMapper;

/** persisted plan/run authority */
@Repository
@RequiredArgsConstructor
class ScheduleRepository {
    private final JdbcTemplate jdbc;
    private final JsonMapper json;
    /**
     * These are exactly the columns plan() reads, so a column added to that mapper must be added
     * here as well.
     */
    private static final String PLAN_COLUMNS = "plan_json,status,next_run_at,reserved_tokens,run_count,pause_reason,version,update_time";

    /**
     * The keyword is bound twice because the filter has two placeholders, and a null keyword
     * matches every plan. Page numbers start at 1: page 3 with size 10 gives OFFSET 20. A null
     * count is reported as 0.
     */
    PageResult<ScheduleApi.Plan> page(ScheduleActor.Actor actor, String keyword, int page, int size) {
        String where = " FROM dg_assistant_schedule WHERE owner_id=? AND department_id=? AND del_flag='0' AND (? IS NULL OR plan_name LIKE CONCAT('%',?,'%'))";
        Long count = jdbc.queryForObject("SELECT COUNT(*)" + where, Long.class, actor.id(), actor.department(), keyword, keyword);
        List<ScheduleApi.Plan> rows = jdbc.query("SELECT " + PLAN_COLUMNS + where + " ORDER BY update_time DESC LIMIT ? OFFSET ?", this::plan, actor.id(), actor.department(), keyword, keyword, size, (page - 1) * size);
        return PageResult.build(rows, count == null ? 0 : count);
    }

    /**
     * Filters by owner and department, so a plan that does not exist and one owned by someone else
     * both raise the same forbidden error. When lock is true, the row stays locked for the rest of
     * the caller's transaction.
     */
    ScheduleApi.Plan read(String id, ScheduleActor.Actor actor, boolean lock) {
        return jdbc.query("SELECT " + PLAN_COLUMNS + " FROM dg_assistant_schedule WHERE schedule_id=? AND owner_id=? AND department_id=? AND del_flag='0'" + (lock ? " FOR UPDATE" : ""), this::plan, id, actor.id(), actor.department())
                .stream().findFirst().orElseThrow(ScheduleException::forbidden);
    }

    /**
     * Does not check ownership, and returns null instead of throwing when the plan is missing or
     * soft-deleted.
     */
    ScheduleApi.Plan internal(String id, boolean lock) {
        return jdbc.query("SELECT " + PLAN_COLUMNS + " FROM dg_assistant_schedule WHERE schedule_id=? AND del_flag='0'" + (lock ? " FOR UPDATE" : ""), this::plan, id)
                .stream().findFirst().orElse(null);
    }

    /**
     * A new row always starts PAUSED, with no next run, zero tokens, zero runs and version 0,
     * whatever status and counters p carries. Only the serialized plan and its name come from p.
     */
    void create(ScheduleApi.Plan p, ScheduleActor.Actor actor) {
        jdbc.update("INSERT INTO dg_assistant_schedule(schedule_id,plan_name,owner_id,department_id,plan_json,status,next_run_at,reserved_tokens,run_count,version,create_dept,create_by,update_by,del_flag) VALUES(?,?,?,?,CAST(? AS JSON),'PAUSED',NULL,0,0,0,?,?,?,'0')",
                p.id(), p.definition().name(), actor.id(), actor.department(), json.writeValueAsString(p), actor.department(), actor.id(), actor.id());
    }

    /**
     * Optimistic lock: the WHERE clause compares against the version argument, while SET writes
     * p.version(), so the caller passes the version it read and puts the new one in p. If the row
     * was changed meanwhile, deleted, or belongs to another owner, no row matches and a conflict
     * is thrown.
     */
    void save(ScheduleApi.Plan p, long version, ScheduleActor.Actor actor) {
        if (jdbc.update("UPDATE dg_assistant_schedule SET plan_name=?,plan_json=CAST(? AS JSON),status=?,next_run_at=?,pause_reason=?,version=?,update_by=?,update_time=NOW() WHERE schedule_id=? AND owner_id=? AND department_id=? AND version=? AND del_flag='0'",
                p.definition().name(), json.writeValueAsString(p), p.status(), timestamp(p.nextRunAt()), p.pauseReason(), p.version(), actor.id(), p.id(), actor.id(), actor.department(), version) != 1)
            throw ScheduleException.conflict("计划版本已变化");
    }

    /**
     * Looks up an earlier request without locking. It returns null when the key is unknown or its
     * response has not been stored yet. The same key sent with a different hash is a conflict.
     */
    ScheduleApi.Plan completed(ScheduleActor.Actor actor, String key, String hash) {
        List<String[]> rows = jdbc.query("SELECT request_hash,response_json FROM dg_assistant_schedule_request WHERE actor_id=? AND department_id=? AND request_key=?", (rs, row) -> new String[]{rs.getString(1), rs.getString(2)}, actor.id(), actor.department(), key);
        if (rows.isEmpty()) return null;
        if (!hash.equals(rows.getFirst()[0])) throw ScheduleException.conflict("幂等键已用于其他请求");
        return rows.getFirst()[1] == null ? null : json.readValue(rows.getFirst()[1], ScheduleApi.Plan.class);
    }

    /**
     * Runs action at most once for each actor, department and key. Later calls with the same hash
     * get the stored plan back, and calls with a different hash fail.
     */
    ScheduleApi.Plan receipt(ScheduleActor.Actor actor, String key, String hash, String id, Supplier<ScheduleApi.Plan> action) {
        // Registers the key before anything else, so that the locked select below always finds a
        // row for it, whether that row was written now or by an earlier request.
        jdbc.update("INSERT /*+ IGNORE_ROW_ON_DUPKEY_INDEX(dg_assistant_schedule_request) */ INTO dg_assistant_schedule_request(actor_id,department_id,request_key,request_hash,schedule_id,create_dept,create_by,update_by,version,del_flag) VALUES(?,?,?,?,?,?,?,?,0,'0')",
                actor.id(), actor.department(), key, hash, id, actor.department(), actor.id(), actor.id());
        // This locked read makes concurrent requests with the same key wait until the first
        // transaction ends. The later ones then see its stored response.
        List<String[]> rows = jdbc.query("SELECT request_hash,response_json FROM dg_assistant_schedule_request WHERE actor_id=? AND department_id=? AND request_key=? FOR UPDATE", (rs, row) -> new String[]{rs.getString(1), rs.getString(2)}, actor.id(), actor.department(), key);
        if (rows.size() != 1 || !hash.equals(rows.getFirst()[0])) throw ScheduleException.conflict("幂等键已用于其他请求");
        // A response is already stored, so it is replayed and action is not called again.
        if (rows.getFirst()[1] != null) return json.readValue(rows.getFirst()[1], ScheduleApi.Plan.class);
        // action runs while the receipt row is still locked, and its result is stored against the
        // key before it is returned.
        ScheduleApi.Plan value = action.get();
        jdbc.update("UPDATE dg_assistant_schedule_request SET response_json=CAST(? AS JSON),update_time=NOW() WHERE actor_id=? AND department_id=? AND request_key=?", json.writeValueAsString(value), actor.id(), actor.department(), key);
        return value;
    }

    /**
     * Returns at most 20 ids, the most overdue first. A plan with a null next_run_at never
     * matches, because comparing NULL is never true.
     */
    List<String> due(Instant now) {
        return jdbc.queryForList("SELECT schedule_id FROM dg_assistant_schedule WHERE status='ACTIVE' AND next_run_at<=? AND del_flag='0' ORDER BY next_run_at LIMIT 20", String.class, timestamp(now));
    }

    ScheduleApi.Run queue(ScheduleApi.Plan p, String triggerKey, Instant scheduled, Instant next, Instant now) { return queue(p, triggerKey, scheduled, next, now, false); }

    /**
     * Queues one run for a trigger. The trigger key makes repeats harmless: an existing run for
     * the same key is returned unchanged, and the plan is not advanced again.
     */
    ScheduleApi.Run queue(ScheduleApi.Plan p, String triggerKey, Instant scheduled, Instant next, Instant now, boolean misfire) {
        List<ScheduleApi.Run> existing = jdbc.query("SELECT * FROM dg_assistant_schedule_run WHERE schedule_id=? AND trigger_key=?", this::run, p.id(), triggerKey);
        if (!existing.isEmpty()) return existing.getFirst();
        // Uses the run count held in p. For example, with maximumRuns 5 and runCount 5 the plan is
        // paused with MAXIMUM_RUNS and nothing is inserted.
        if (p.runCount() >= p.definition().maximumRuns()) {
            pause(p.id(), "MAXIMUM_RUNS");
            throw ScheduleException.conflict("计划已达到最大运行次数");
        }
        Long active = jdbc.queryForObject("SELECT COUNT(*) FROM dg_assistant_schedule_run WHERE schedule_id=? AND state IN ('QUEUED','RUNNING','CANCEL_REQUESTED')", Long.class, p.id());
        // A misfire is always SKIPPED with code MISFIRE_SKIPPED. Otherwise, any QUEUED, RUNNING or
        // CANCEL_REQUESTED run already on the plan gives SKIPPED with OVERLAP_SKIPPED. A QUEUED
        // run has a null code.
        String state = misfire || active != null && active > 0 ? "SKIPPED" : "QUEUED";
        String code = misfire ? "MISFIRE_SKIPPED" : state.equals("SKIPPED") ? "OVERLAP_SKIPPED" : null;
        String id = java.util.UUID.randomUUID().toString();
        // Skipped runs are written already finished, with finished_at set to now. Owner and
        // department ids are parsed as numbers, so non-numeric ids throw before the insert.
        jdbc.update("INSERT INTO dg_assistant_schedule_run(run_id,schedule_id,trigger_key,owner_id,department_id,plan_json,state,scheduled_at,finished_at,code,create_dept,create_by,update_by,version,del_flag) VALUES(?,?,?,?,?,CAST(? AS JSON),?,?,?,?,?,?,?,0,'0')",
                id, p.id(), triggerKey, Long.parseLong(p.ownerId()), Long.parseLong(p.departmentId()), json.writeValueAsString(p), state, timestamp(scheduled), state.equals("SKIPPED") ? timestamp(now) : null, code, Long.parseLong(p.departmentId()), Long.parseLong(p.ownerId()), Long.parseLong(p.ownerId()));
        // The run count goes up even for skipped runs. When next is null, an ACTIVE plan is paused
        // with NO_FUTURE_TRIGGER. This update leaves the plan's version unchanged.
        jdbc.update("UPDATE dg_assistant_schedule SET run_count=run_count+1,next_run_at=?,pause_reason=CASE WHEN ? IS NULL AND status='ACTIVE' THEN 'NO_FUTURE_TRIGGER' ELSE pause_reason END,status=CASE WHEN ? IS NULL AND status='ACTIVE' THEN 'PAUSED' ELSE status END,update_time=NOW() WHERE schedule_id=?",
                timestamp(next), timestamp(next), timestamp(next), p.id());
        return internalRun(id);
    }

    /**
     * Scoped to the owner and department. Returns null when no run matches.
     */
    ScheduleApi.Run existingRun(String id, String triggerKey, ScheduleActor.Actor actor) { return jdbc.query("SELECT * FROM dg_assistant_schedule_run WHERE schedule_id=? AND trigger_key=? AND owner_id=? AND department_id=?", this::run, id, triggerKey, actor.id(), actor.department()).stream().findFirst().orElse(null); }

    /**
     * Raising the version makes a save() that still holds the old version fail. Clearing
     * next_run_at keeps due() from picking the plan up again.
     */
    void pause(String id, String reason) {
        jdbc.update("UPDATE dg_assistant_schedule SET status='PAUSED',pause_reason=?,next_run_at=NULL,version=version+1,update_time=NOW() WHERE schedule_id=? AND del_flag='0'", reason, id);
    }

    /**
     * Only QUEUED runs are touched. Runs already RUNNING carry on.
     */
    void cancelQueued(String id) { jdbc.update("UPDATE dg_assistant_schedule_run SET state='CANCELLED',code='PLAN_PAUSED',finished_at=NOW(),unread=1,version=version+1,update_time=NOW() WHERE schedule_id=? AND state='QUEUED'", id); }

    void delete(String id) {
        jdbc.update("UPDATE dg_assistant_schedule SET status='DELETED',del_flag='1',next_run_at=NULL,version=version+1,update_time=NOW() WHERE schedule_id=?", id);
        // Queued runs are cancelled at once, while running ones only get CANCEL_REQUESTED.
        // finish() will not overwrite that state, so reconcile() closes those runs after their
        // deadline.
        jdbc.update("UPDATE dg_assistant_schedule_run SET state=CASE WHEN state='QUEUED' THEN 'CANCELLED' ELSE 'CANCEL_REQUESTED' END,code='PLAN_REMOVED',update_time=NOW() WHERE schedule_id=? AND state IN ('QUEUED','RUNNING')", id);
    }

    List<String> queued() { return jdbc.queryForList("SELECT run_id FROM dg_assistant_schedule_run WHERE state='QUEUED' ORDER BY scheduled_at LIMIT 10", String.class); }

    /**
     * Locking the single mutex row makes claims run one at a time across workers, so the check of
     * running runs and the move to RUNNING cannot interleave. No more than two runs are RUNNING at
     * once.
     */
    Bound claim(String id, Instant now) {
        jdbc.queryForObject("SELECT mutex_id FROM dg_assistant_schedule_mutex WHERE mutex_id=1 FOR UPDATE", Integer.class);
        Long active = jdbc.queryForObject("SELECT COUNT(*) FROM dg_assistant_schedule_run WHERE state='RUNNING'", Long.class);
        if (active != null && active >= 2) return null;
        List<Bound> rows = jdbc.query("SELECT * FROM dg_assistant_schedule_run WHERE run_id=? AND state='QUEUED' FOR UPDATE", this::mapBound, id);
        // Null means the run was claimed or finished already. Null is also returned when the limit
        // is reached or the conditional update below matches nothing.
        if (rows.isEmpty()) return null;
        Bound b = rows.getFirst();
        // Only deletion blocks the run here, because internal() does not look at the plan's
        // status.
        ScheduleApi.Plan plan = internal(b.plan.id(), false);
        if (plan == null) {
            finish(id, "CANCELLED", null, null, null, "PLAN_REMOVED", now);
            return null;
        }
        // Adds a 15-second margin to the timeout. With timeoutSeconds 300 and now 10:00:00, the
        // deadline is 10:05:15.
        Instant deadline = now.plusSeconds(b.plan.definition().timeoutSeconds() + 15L);
        if (jdbc.update("UPDATE dg_assistant_schedule_run SET state='RUNNING',started_at=?,deadline_at=?,version=version+1,update_time=NOW() WHERE run_id=? AND state='QUEUED'", timestamp(now), timestamp(deadline), id) != 1) return null;
        return new Bound(b.plan, internalRun(id));
    }

    /**
     * Locks the current plan row and checks the amount against that plan's budget, not the run's
     * copy. With a budget of 10000 and 9000 already reserved, 1500 exceeds the 1000 left, so the
     * plan is paused with BUDGET_EXHAUSTED. A negative amount is handled the same way.
     */
    boolean reserve(Bound b, long amount) {
        ScheduleApi.Plan p = internal(b.plan.id(), true);
        if (p == null) return false;
        if (amount < 0 || amount > p.definition().totalTokenBudget() - p.reservedTokens()) {
            pause(p.id(), "BUDGET_EXHAUSTED");
            return false;
        }
        // Succeeds only while the run is RUNNING and has no reservation yet, so a second call
        // returns false and the plan total stays unchanged. Reserving 0 leaves the column at 0, so
        // another reservation can still follow.
        int changed = jdbc.update("UPDATE dg_assistant_schedule_run SET reserved_tokens=? WHERE run_id=? AND state='RUNNING' AND reserved_tokens=0", amount, b.run.id());
        if (changed != 1) return false;
        jdbc.update("UPDATE dg_assistant_schedule SET reserved_tokens=reserved_tokens+? WHERE schedule_id=?", amount, p.id());
        return true;
    }

    /**
     * True only for a RUNNING run whose deadline is still in the future by this JVM's clock.
     */
    boolean running(String id) {
        Long count = jdbc.queryForObject("SELECT COUNT(*) FROM dg_assistant_schedule_run WHERE run_id=? AND state='RUNNING' AND deadline_at>?", Long.class, id, timestamp(Instant.now()));
        return count != null && count == 1;
    }

    /**
     * The first write wins. The update matches nothing once snapshots are stored, after the
     * deadline, or when the run is not RUNNING.
     */
    boolean bindInputs(String id, List<AssistantScheduleInputDirectory.Snapshot> values) {
        return jdbc.update("UPDATE dg_assistant_schedule_run SET input_snapshots_json=CAST(? AS JSON) WHERE run_id=? AND state='RUNNING' AND deadline_at>? AND input_snapshots_json IS NULL",
                json.writeValueAsString(values), id, timestamp(Instant.now())) == 1;
    }

    void finish(String id, String state, String title, String summary, String model, String code, Instant now) { finish(id, state, title, summary, model, code, now, null); }

    /**
     * Only RUNNING or QUEUED runs change, so cancel requests and finished runs are not
     * overwritten. A DRAFT result counts only before the deadline. A QUEUED run has a null
     * deadline, so a DRAFT for it never matches, while other states ignore the deadline.
     */
    void finish(String id, String state, String title, String summary, String model, String code, Instant now, AiProviderApi.ModelUsage usage) {
        jdbc.update("UPDATE dg_assistant_schedule_run SET state=?,title=?,summary_text=?,model_name=?,code=?,finished_at=?,model_usage_json=CAST(? AS JSON),unread=1,version=version+1,update_time=NOW() WHERE run_id=? AND state IN ('RUNNING','QUEUED') AND (?<>'DRAFT' OR deadline_at>?)",
                state, title, summary, model, code, timestamp(now), usage == null ? null : json.writeValueAsString(usage), id, state, timestamp(now));
    }

    /**
     * A QUEUED run becomes CANCELLED and a RUNNING one becomes CANCEL_REQUESTED. If nothing
     * changed, a run that is already finished on this plan passes quietly. A run that is missing
     * or belongs to another plan raises forbidden.
     */
    void cancel(String id, String planId) {
        if (jdbc.update("UPDATE dg_assistant_schedule_run SET state=CASE WHEN state='QUEUED' THEN 'CANCELLED' ELSE 'CANCEL_REQUESTED' END,code='USER_CANCELLED',version=version+1,update_time=NOW() WHERE run_id=? AND schedule_id=? AND state IN ('QUEUED','RUNNING')", id, planId) == 0) {
            ScheduleApi.Run run = internalRun(id);
            if (run == null || !run.scheduleId().equals(planId)) throw ScheduleException.forbidden();
        }
    }

    void reconcile(Instant now) {
        // A run still RUNNING after its deadline gets UNKNOWN, since its result was never
        // recorded.
        jdbc.update("UPDATE dg_assistant_schedule_run SET state='UNKNOWN',code='WORKER_OUTCOME_UNKNOWN',finished_at=?,unread=1,version=version+1,update_time=NOW() WHERE state='RUNNING' AND deadline_at<?", timestamp(now), timestamp(now));
        // Cancel requests with no deadline, such as runs that never started, close at once. Others
        // close once their deadline has passed.
        jdbc.update("UPDATE dg_assistant_schedule_run SET state='CANCELLED',code='LATE_RESULT_DISCARDED_BILLING_UNKNOWN',finished_at=?,unread=1,version=version+1,update_time=NOW() WHERE state='CANCEL_REQUESTED' AND (deadline_at IS NULL OR deadline_at<?)", timestamp(now), timestamp(now));
    }

    /**
     * A null scheduleId lists runs from every plan. The unread count includes only finished runs,
     * and run_id breaks ties on scheduled_at so paging stays stable.
     */
    ScheduleApi.RunList runs(ScheduleActor.Actor actor, String scheduleId, int page, int size) {
        String where = " FROM dg_assistant_schedule_run WHERE owner_id=? AND department_id=? AND (? IS NULL OR schedule_id=?)";
        Long count = jdbc.queryForObject("SELECT COUNT(*)" + where, Long.class, actor.id(), actor.department(), scheduleId, scheduleId);
        Long unread = jdbc.queryForObject("SELECT COUNT(*)" + where + " AND unread=1 AND state NOT IN ('QUEUED','RUNNING','CANCEL_REQUESTED')", Long.class, actor.id(), actor.department(), scheduleId, scheduleId);
        List<ScheduleApi.Run> rows = jdbc.query("SELECT *" + where + " ORDER BY scheduled_at DESC,run_id LIMIT ? OFFSET ?", this::run, actor.id(), actor.department(), scheduleId, scheduleId, size, (page - 1) * size);
        return new ScheduleApi.RunList(rows, count == null ? 0 : count, unread == null ? 0 : unread);
    }

    ScheduleApi.Run readRun(String id, ScheduleActor.Actor actor) {
        ScheduleApi.Run value = jdbc.query("SELECT * FROM dg_assistant_schedule_run WHERE run_id=? AND owner_id=? AND department_id=?", this::run, id, actor.id(), actor.department()).stream().findFirst().orElseThrow(ScheduleException::forbidden);
        // Reading a run marks it read, but the value returned still has the unread flag from
        // before the update.
        jdbc.update("UPDATE dg_assistant_schedule_run SET unread=0 WHERE run_id=?", id);
        return value;
    }

    /**
     * Neither this nor bound() checks ownership, and both return null when the run does not exist.
     */
    ScheduleApi.Run internalRun(String id) { return jdbc.query("SELECT * FROM dg_assistant_schedule_run WHERE run_id=?", this::run, id).stream().findFirst().orElse(null); }
    Bound bound(String id) { return jdbc.query("SELECT * FROM dg_assistant_schedule_run WHERE run_id=?", this::mapBound, id).stream().findFirst().orElse(null); }

    /**
     * The plan comes from the run's own copy, so it can differ from the plan as it stands now.
     */
    private Bound mapBound(java.sql.ResultSet rs, int row) throws java.sql.SQLException { return new Bound(json.readValue(rs.getString("plan_json"), ScheduleApi.Plan.class), run(rs, row)); }

    private ScheduleApi.Run run(java.sql.ResultSet rs, int row) throws java.sql.SQLException {
        ScheduleApi.Plan p = json.readValue(rs.getString("plan_json"), ScheduleApi.Plan.class);
        String raw = rs.getString("input_snapshots_json");
        // Runs with no bound inputs get an empty list, not null.
        List<AssistantScheduleInputDirectory.Snapshot> snapshots = raw == null ? List.of() : List.of(json.readValue(raw, AssistantScheduleInputDirectory.Snapshot[].class));
        String observation = rs.getString("model_usage_json");
        AiProviderApi.ModelUsage usage = observation == null ? null : json.readValue(observation, AiProviderApi.ModelUsage.class);
        // TEMPLATE plans always report 0 tokens. Other modes may report null when the usage is
        // missing or not trusted.
        Long tokens = p.definition().mode().equals("TEMPLATE") ? Long.valueOf(0L) : reportedTokens(usage);
        return new ScheduleApi.Run(rs.getString("run_id"), rs.getString("schedule_id"), p.definition().name(), p.version(), rs.getString("state"), instant(rs, "scheduled_at"), instant(rs, "started_at"), instant(rs, "finished_at"), rs.getString("title"), rs.getString("summary_text"), rs.getString("model_name"), rs.getString("code"), rs.getLong("reserved_tokens"), tokens, rs.getBoolean("unread"), p.definition().knowledge(), instant(rs, "deadline_at"), p.definition().inputs(), snapshots, usage);
    }

    private static Long reportedTokens(AiProviderApi.ModelUsage usage) {
        // Only the PROVIDER_REPORTED and PARTIAL statuses count. A null status is replaced by an
        // empty string before the lookup, because Set.of rejects null in contains.
        if (usage == null || !java.util.Set.of("PROVIDER_REPORTED", "PARTIAL").contains(usage.tokenStatus() == null ? "" : usage.tokenStatus())) return null;
        Long count = usage.totalTokens();
        // Counts below 0 or above one billion are reported as null, not clamped.
        return count == null || count < 0 || count > 1_000_000_000L ? null : count;
    }

    /**
     * The JSON supplies the identity, owner, department and definition. Version, status, next run,
     * tokens, run count, pause reason and update time come from the columns, because queue(),
     * pause() and reserve() change those without rewriting plan_json.
     */
    private ScheduleApi.Plan plan(java.sql.ResultSet rs, int row) throws java.sql.SQLException {
        ScheduleApi.Plan p = json.readValue(rs.getString("plan_json"), ScheduleApi.Plan.class);
        return new ScheduleApi.Plan(p.id(), rs.getLong("version"), p.ownerId(), p.departmentId(), rs.getString("status"), p.definition(), instant(rs, "next_run_at"), rs.getLong("reserved_tokens"), rs.getInt("run_count"), rs.getString("pause_reason"), instant(rs, "update_time"));
    }

    /**
     * Passes null through, so nullable instants can be bound straight to statement parameters.
     */
    static Timestamp timestamp(Instant value) { return value == null ? null : Timestamp.from(value); }

    private static Instant instant(java.sql.ResultSet rs, String column) throws java.sql.SQLException {
        java.sql.Timestamp value = rs.getTimestamp(column);
        return value == null ? null : value.toInstant();
    }

    /**
     * Pairs a run with the plan copy it was queued with. This is what claim() hands to workers and
     * what reserve() takes.
     */
    record Bound(ScheduleApi.Plan plan, ScheduleApi.Run run) {}
}
