/*
 * Keeps each business draft as one JSON row in dg_ai_business_draft. Every query is limited to the
 * actor's user and department and to rows whose del_flag is '0'. Reads turn state_json back into
 * Draft. Saves rewrite it under optimistic concurrency on the version column.
 */
package cn.bririro.datagov.integration.aiassistant;

import cn.bririro.datagov.integration.aiassistant.AiBusinessDraftDomain.Draft;
import cn.bririro.datagov.integration.aiassistant.AiWorkbenchDomain.Actor;

import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

import tools.jackson.databind.ObjectMapper;

@Repository @RequiredArgsConstructor
class AiBusinessDraftRepository {
    private final JdbcTemplate jdbc; private final ObjectMapper json;

    /**
     * With lock set, FOR UPDATE holds the row until the caller's transaction ends. A missing,
     * deleted or foreign row yields an empty Optional.
     */
    Optional<Draft> find(Actor actor,String id,boolean lock){return jdbc.query("SELECT state_json FROM dg_ai_business_draft WHERE draft_id=? AND actor_id=? AND department_id=? AND del_flag='0'"+(lock?" FOR UPDATE":""),(rs,n)->json.readValue(rs.getString(1),Draft.class),id,actor.userId(),actor.departmentId()).stream().findFirst();}
    /**
     * Returns at most 100 drafts, oldest first, with draft_id breaking ties on equal create_time.
     */
    List<Draft> list(Actor actor,String session){return jdbc.query("SELECT state_json FROM dg_ai_business_draft WHERE session_id=? AND actor_id=? AND department_id=? AND del_flag='0' ORDER BY create_time,draft_id LIMIT 100",(rs,n)->json.readValue(rs.getString(1),Draft.class),session,actor.userId(),actor.departmentId());}
    /**
     * The department doubles as create_dept, and the user as both creator and updater. The version
     * column is not set here.
     */
    void insert(Actor actor,Draft draft){jdbc.update("INSERT INTO dg_ai_business_draft(draft_id,session_id,actor_id,department_id,state_json,create_dept,create_by,update_by) VALUES(?,?,?,?,?,?,?,?)",draft.id(),draft.sessionId(),actor.userId(),actor.departmentId(),json.writeValueAsString(draft),actor.departmentId(),actor.userId(),actor.userId());}
    /**
     * Payloads over 1,500,000 characters are refused as a conflict before touching the database.
     * The update matches before's version and writes after's version. For example, with before at
     * 3 and after at 4, it succeeds only if the row still holds 3; any other row count becomes a
     * refresh-and-retry conflict.
     */
    void save(Actor actor,Draft before,Draft after){String payload=json.writeValueAsString(after);if(payload.length()>1_500_000)throw AiProviderDomainException.conflict("草稿历史已达上限，请新建草稿");if(jdbc.update("UPDATE dg_ai_business_draft SET state_json=?,version=?,update_by=?,update_time=CURRENT_TIMESTAMP WHERE draft_id=? AND actor_id=? AND department_id=? AND version=? AND del_flag='0'",payload,after.version(),actor.userId(),before.id(),actor.userId(),actor.departmentId(),before.version())!=1)throw AiProviderDomainException.conflict("草稿已变化，请刷新后重试");}
}
