/*
 * Stores task plans as JSON state in dg_ai_task_plan and records idempotent requests in
 * dg_ai_task_plan_request, both scoped to the acting user and department. Every plan query filters
 * by actor id and department, and the plan queries also require del_flag '0', so other actors'
 * plans look absent. Saves use the version column as an optimistic lock, while write claims a
 * request key, runs the supplied action once and stores its result for replay. FOR UPDATE locks
 * last only as long as the enclosing database transaction.
 */
package cn.bririro.datagov.integration.workbenchplan;

import java.util.List;
import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

import tools.jackson.databind.json.JsonMapper;

@Repository
@RequiredArgsConstructor
class TaskPlanRepository {

    private final JdbcTemplate jdbc;
    private final JsonMapper json;

    /**
     * Returns at most the 100 most recently updated plans of one session.
     */
    List<TaskPlanApi.Plan> list(TaskPlanActor.Actor actor, String session) {
        return jdbc.query("SELECT state_json FROM dg_ai_task_plan WHERE session_id=? AND actor_id=? "
                        + "AND department_id=? AND del_flag='0' ORDER BY update_time DESC LIMIT 100",
                (rs, rowNum) -> json.readValue(rs.getString(1), TaskPlanApi.Plan.class),
                session, actor.id(), actor.department());
    }

    /**
     * lock adds FOR UPDATE so a read-then-save sequence holds the row, and a missing plan and
     * another actor's plan both raise forbidden, which keeps them indistinguishable.
     */
    TaskPlanApi.Plan read(TaskPlanActor.Actor actor, String id, boolean lock) {
        return jdbc.query("SELECT state_json FROM dg_ai_task_plan WHERE plan_id=? AND actor_id=? "
                        + "AND department_id=? AND del_flag='0'" + (lock ? " FOR UPDATE" : ""),
                (rs, rowNum) -> json.readValue(rs.getString(1), TaskPlanApi.Plan.class), id, actor.id(), actor.department())
                .stream().findFirst().orElseThrow(TaskPlanException::forbidden);
    }

    /**
     * The plan's own version is stored as the starting value that save later compares against.
     */
    void insert(TaskPlanActor.Actor actor, TaskPlanApi.Plan p) {
        jdbc.update("INSERT INTO dg_ai_task_plan(plan_id,session_id,actor_id,department_id,state_json,"
                        + "version,create_dept,create_by,update_by) VALUES(?,?,?,?,CAST(? AS JSON),?,?,?,?)",
                p.id(), p.sessionId(), actor.id(), actor.department(), json.writeValueAsString(p),
                p.version(), actor.department(), actor.id(), actor.id());
    }

    void save(TaskPlanActor.Actor actor, TaskPlanApi.Plan before, TaskPlanApi.Plan after) {
        String payload = json.writeValueAsString(after);
        // The limit counts serialized characters, so 1,500,001 characters raise a conflict before
        // any update runs.
        if (payload.length() > 1_500_000) {
            throw TaskPlanException.conflict("计划历史超过容量，请新建计划");
        }
        // Optimistic lock: only the row still at the expected version is updated.
        if (jdbc.update("UPDATE dg_ai_task_plan SET state_json=CAST(? AS JSON),version=?,update_by=?,"
                        + "update_time=NOW() WHERE plan_id=? AND actor_id=? AND department_id=? "
                        + "AND version=? AND del_flag='0'", payload, after.version(), actor.id(), before.id(),
                actor.id(), actor.department(), before.version()) != 1) {
            // Zero rows means another save already changed the version, or the plan was deleted or
            // belongs to someone else.
            throw TaskPlanException.conflict("计划版本已变化");
        }
    }

    /**
     * Read-only replay lookup that returns null when the key is unused or its response is not yet
     * stored, and treats a reused key with another hash as a conflict.
     */
    TaskPlanApi.Plan completed(TaskPlanActor.Actor actor, String key, String hash) {
        List<String[]> rows = jdbc.query(
                "SELECT request_hash,response_json FROM dg_ai_task_plan_request WHERE actor_id=? AND "
                        + "department_id=? AND request_key=?", (rs, rowNum) -> new String[]{rs.getString(1),
                        rs.getString(2)}, actor.id(), actor.department(), key);
        if (rows.isEmpty()) {
            return null;
        }
        if (!hash.equals(rows.getFirst()[0])) {
            throw TaskPlanException.conflict("同一幂等键不能用于不同请求");
        }
        return rows.getFirst()[1] == null ? null
                : json.readValue(rows.getFirst()[1], TaskPlanApi.Plan.class);
    }

    // Idempotent write: the request row is claimed and locked, and a stored response is replayed if present.
    TaskPlanApi.Plan write(TaskPlanActor.Actor actor, String key, String hash, String id,
                           Supplier<TaskPlanApi.Plan> action) {
        // With the IGNORE_ROW_ON_DUPKEY_INDEX hint a duplicate key row is skipped instead of
        // raising, so a repeated request reaches the locking select below.
        jdbc.update("INSERT /*+ IGNORE_ROW_ON_DUPKEY_INDEX(dg_ai_task_plan_request) */ INTO "
                        + "dg_ai_task_plan_request(actor_id,department_id,request_key,request_hash,plan_id,"
                        + "create_dept,create_by,update_by) VALUES(?,?,?,?,?,?,?,?)", actor.id(),
                actor.department(), key, hash, id, actor.department(), actor.id(), actor.id());
        // Locking the request row makes concurrent requests with one key wait, and a later one
        // sees the stored response once the first commits.
        String[] row = jdbc.queryForObject("SELECT request_hash,response_json FROM "
                        + "dg_ai_task_plan_request WHERE actor_id=? AND department_id=? AND request_key=? FOR UPDATE",
                (rs, rowNum) -> new String[]{rs.getString(1),
                        rs.getString(2)}, actor.id(), actor.department(), key);
        if (row == null || !hash.equals(row[0])) {
            throw TaskPlanException.conflict("同一幂等键不能用于不同请求");
        }
        // A stored response means the request already ran, so the action is not invoked again.
        if (row[1] != null) {
            return json.readValue(row[1], TaskPlanApi.Plan.class);
        }
        // If the action throws, the response update is skipped and the exception propagates to the
        // caller.
        TaskPlanApi.Plan p = action.get();
        jdbc.update("UPDATE dg_ai_task_plan_request SET response_json=CAST(? AS JSON),update_time=NOW() "
                        + "WHERE actor_id=? AND department_id=? AND request_key=?", json.writeValueAsString(p),
                actor.id(), actor.department(), key);
        return p;
    }

}
