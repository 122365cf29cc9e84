/*
 * Persists workbench sessions as whole JSON documents in dg_ai_workbench_session. Every query is
 * scoped to the actor's user id and department id and skips rows whose del_flag is not '0'. list
 * reads scenario and status out of the stored JSON, treating missing values as SQL and ACTIVE.
 * save relies on a version column for optimistic concurrency, while find can take a row lock
 * instead.
 */
package cn.bririro.datagov.integration.aiassistant;

import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

import tools.jackson.databind.ObjectMapper;

@Repository
@RequiredArgsConstructor
class AiWorkbenchRepository {
  private final JdbcTemplate jdbc;
  private final ObjectMapper json;

  /**
   * xLock appends FOR UPDATE, which holds the row only within a surrounding transaction; at most
   * the first decoded row is returned.
   */
  Optional<AiWorkbenchDomain.Session> find(AiWorkbenchDomain.Actor actor, String id, boolean xLock) {
    String sql = "SELECT state_json FROM dg_ai_workbench_session WHERE session_id=? AND actor_id=? AND department_id=? AND del_flag='0'"
        + (xLock ? " FOR UPDATE" : "");
    return jdbc.query(sql, (r, n) -> decode(r.getString(1)), id, actor.userId(), actor.departmentId())
        .stream().findFirst();
  }

  /**
   * The short form applies no keyword or scenario filter and shows only ACTIVE sessions.
   */
  List<AiWorkbenchDomain.Summary> list(AiWorkbenchDomain.Actor actor, int page) {
    return list(actor, page, null, null, "ACTIVE");
  }

  /**
   * Each filter is bound twice, and a null value disables it through the "? IS NULL" branch. Pages
   * are 1-based with 20 rows each, so page 3 reads from offset 40, and the last column counts the
   * session's live business drafts.
   */
  List<AiWorkbenchDomain.Summary> list(AiWorkbenchDomain.Actor actor, int page, String keyword,
      String scenario, String status) {
    return jdbc.query("""
        SELECT s.session_id,s.title,s.version,s.update_time,
               COALESCE(JSON_UNQUOTE(JSON_EXTRACT(s.state_json,'$.scenario')),'SQL'),
               COALESCE(JSON_UNQUOTE(JSON_EXTRACT(s.state_json,'$.status')),'ACTIVE'),
               (SELECT COUNT(*) FROM dg_ai_business_draft d WHERE d.session_id=s.session_id AND d.actor_id=s.actor_id AND d.department_id=s.department_id AND d.del_flag='0')
        FROM dg_ai_workbench_session s
        WHERE s.actor_id=? AND s.department_id=? AND s.del_flag='0'
          AND (? IS NULL OR LOCATE(?,s.title)>0)
          AND (? IS NULL OR COALESCE(JSON_UNQUOTE(JSON_EXTRACT(s.state_json,'$.scenario')),'SQL')=?)
          AND (? IS NULL OR COALESCE(JSON_UNQUOTE(JSON_EXTRACT(s.state_json,'$.status')),'ACTIVE')=?)
        ORDER BY s.update_time DESC,s.session_id LIMIT 20 OFFSET ?
        """,
        (r, n) -> new AiWorkbenchDomain.Summary(r.getString(1), r.getString(2), r.getLong(3),
            r.getString(4), r.getString(5), r.getString(6), r.getLong(7)),
        actor.userId(), actor.departmentId(), keyword, keyword, scenario, scenario,
        status, status, (page - 1) * 20);
  }

  /**
   * A new session always starts at version 0.
   */
  void insert(AiWorkbenchDomain.Actor actor, AiWorkbenchDomain.Session s) {
    jdbc.update("""
        INSERT INTO dg_ai_workbench_session(session_id,actor_id,department_id,title,state_json,version,create_dept,create_by,update_by)
        VALUES(?,?,?,?,?,0,?,?,?)
        """, s.id(), actor.userId(), actor.departmentId(), s.title(), json.writeValueAsString(s),
        actor.departmentId(), actor.userId(), actor.userId());
  }

  /**
   * The update matches only the version read in before while writing after's version. For example,
   * if before holds version 4 but another save already wrote 5, no row matches and a conflict is
   * raised.
   */
  void save(AiWorkbenchDomain.Actor actor, AiWorkbenchDomain.Session before, AiWorkbenchDomain.Session after) {
    int rows = jdbc.update("""
        UPDATE dg_ai_workbench_session SET state_json=?,version=?,title=?,update_by=?,update_time=CURRENT_TIMESTAMP
        WHERE session_id=? AND actor_id=? AND department_id=? AND version=? AND del_flag='0'
        """, json.writeValueAsString(after), after.version(), after.title(), actor.userId(), before.id(),
        actor.userId(), actor.departmentId(), before.version());
    if (rows != 1) throw AiProviderDomainException.conflict("工作台已变更，请刷新后重试");
  }

  private AiWorkbenchDomain.Session decode(String value) {
    return json.readValue(value, AiWorkbenchDomain.Session.class);
  }
}
