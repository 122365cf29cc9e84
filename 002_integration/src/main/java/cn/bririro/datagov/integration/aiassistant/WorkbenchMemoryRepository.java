/*
 * Runs the SQL behind personal preferences, filtering every statement by both actor id and
 * department id. A per-actor settings row holds the enabled flag and a version that the service
 * raises on every change, so that row is both the lock target and the version of the whole list.
 * Preference rows and request receipts are keyed by the same actor pair. Updates match on the
 * expected version, and requireOne turns a miss into a conflict.
 */
package cn.bririro.datagov.integration.aiassistant;

import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * 个人偏好仓储，始终用 actor/department 共同解释所有权。
 */
@Repository
@RequiredArgsConstructor
class WorkbenchMemoryRepository {
    private final JdbcTemplate jdbc;

    /**
     * With lock set, the insert first makes sure a settings row exists, and its hint skips a
     * duplicate key instead of failing. This lets SELECT ... FOR UPDATE find a row to lock even
     * for a first-time actor. Without lock nothing is inserted, and an actor with no row reads as
     * disabled with version 0.
     */
    Settings settings(AiWorkbenchDomain.Actor actor, boolean lock) {
        if (lock) {
            jdbc.update("INSERT /*+ IGNORE_ROW_ON_DUPKEY_INDEX(dg_ai_workbench_memory_settings) */ " +
                            "INTO dg_ai_workbench_memory_settings(actor_id,department_id) VALUES(?,?)",
                    actor.userId(), actor.departmentId());
        }
        return jdbc.query(
                "SELECT enabled,version FROM dg_ai_workbench_memory_settings WHERE actor_id=? AND department_id=?" +
                        (lock ? " FOR UPDATE" : ""),
                (r, n) -> new Settings(r.getBoolean(1), r.getLong(2)),
                actor.userId(), actor.departmentId()
        ).stream().findFirst().orElse(new Settings(false, 0));
    }

    List<WorkbenchMemoryService.Entry> entries(AiWorkbenchDomain.Actor actor) {
        // LIMIT 21 is one more than the 20-entry cap, so a caller can tell an overfull list (21
        // rows) from a full one (20). Soft-deleted rows are left out.
        return jdbc.query("SELECT memory_id,category,title,content,version,update_time FROM dg_ai_workbench_memory " +
                        "WHERE actor_id=? AND department_id=? AND deleted=0 ORDER BY memory_id LIMIT 21",
                (r, n) -> new WorkbenchMemoryService.Entry(r.getString(1), r.getString(2), r.getString(3),
                        r.getString(4), r.getLong(5), r.getString(6)),
                actor.userId(), actor.departmentId());
    }

    /**
     * Returns the stored hash for this request id, or empty if the actor has not used that id yet.
     */
    Optional<String> receipt(AiWorkbenchDomain.Actor actor, String id) {
        return jdbc.query("SELECT request_sha256 FROM dg_ai_workbench_memory_request " +
                        "WHERE actor_id=? AND department_id=? AND request_id=?",
                (r, n) -> r.getString(1), actor.userId(), actor.departmentId(), id).stream().findFirst();
    }

    void receipt(AiWorkbenchDomain.Actor actor, String id, String hash) {
        jdbc.update("INSERT INTO dg_ai_workbench_memory_request(actor_id,department_id,request_id,request_sha256) " +
                "VALUES(?,?,?,?)", actor.userId(), actor.departmentId(), id, hash);
    }

    void create(AiWorkbenchDomain.Actor actor, WorkbenchMemoryService.Write command) {
        jdbc.update("INSERT INTO dg_ai_workbench_memory(memory_id,actor_id,department_id,category,title,content) " +
                        "VALUES(?,?,?,?,?,?)", command.id(), actor.userId(), actor.departmentId(), command.category(),
                command.title(), command.content());
    }

    void update(AiWorkbenchDomain.Actor actor, WorkbenchMemoryService.Write command) {
        requireOne(jdbc.update("UPDATE dg_ai_workbench_memory SET category=?,title=?,content=?,version=version+1," +
                        "update_time=CURRENT_TIMESTAMP(3) WHERE memory_id=? AND actor_id=? AND department_id=? " +
                        "AND version=? AND deleted=0", command.category(), command.title(), command.content(),
                command.id(), actor.userId(), actor.departmentId(), command.version()));
    }

    void delete(AiWorkbenchDomain.Actor actor, String id, long version) {
        // Deletion is soft: the row keeps deleted=1, blank text and a bumped version. A repeated
        // delete with the old version therefore matches nothing and raises a conflict.
        requireOne(jdbc.update("UPDATE dg_ai_workbench_memory SET title='',content='',deleted=1,version=version+1," +
                        "update_time=CURRENT_TIMESTAMP(3) WHERE memory_id=? AND actor_id=? AND department_id=? " +
                        "AND version=? AND deleted=0", id, actor.userId(), actor.departmentId(), version));
    }

    void settings(AiWorkbenchDomain.Actor actor, Settings before, boolean enabled) {
        // Matches on the version the caller read under lock. It is used both to flip the flag and,
        // with the flag unchanged, only to advance the version after an entry changes.
        requireOne(jdbc.update("UPDATE dg_ai_workbench_memory_settings SET enabled=?,version=version+1," +
                        "update_time=CURRENT_TIMESTAMP(3) WHERE actor_id=? AND department_id=? AND version=?",
                enabled, actor.userId(), actor.departmentId(), before.version()));
    }

    /**
     * Zero updated rows means the version or the ownership no longer matched. Any count other than
     * one is reported as the same conflict.
     */
    private static void requireOne(int count) {
        if (count != 1) {
            throw AiProviderDomainException.conflict("个人偏好已变化，请重新读取后编辑");
        }
    }

    record Settings(boolean enabled, long version) {
    }
}
