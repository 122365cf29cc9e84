/*
 * Reads from JSON state columns the sessions and drafts that reference one object, limited to the
 * actor's own user and department and to rows whose del_flag is '0'. The SQL type matches sessions
 * by codeReference.codeId. Other types match drafts by type and reference.objectId, joined to
 * their live session. Each query returns at most 100 rows, newest first. A JSON null native
 * version is turned into SQL NULL.
 */
package cn.bririro.datagov.integration.aiassistant;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository @RequiredArgsConstructor
class WorkbenchOriginRepository {
    private final JdbcTemplate jdbc;
    List<Origin> find(AiWorkbenchDomain.Actor actor,String type,String objectId){
        // Status defaults to ACTIVE when absent; draftId is null for SQL rows, and getLong yields
        // 0 when the stored version is missing.
        if("SQL".equals(type))return jdbc.query("SELECT session_id,title,COALESCE(JSON_UNQUOTE(JSON_EXTRACT(state_json,'$.status')),'ACTIVE'),\n       JSON_UNQUOTE(JSON_EXTRACT(state_json,'$.codeReference.version')),update_time\nFROM dg_ai_workbench_session\nWHERE actor_id=? AND department_id=? AND del_flag='0'\n  AND JSON_UNQUOTE(JSON_EXTRACT(state_json,'$.codeReference.codeId'))=?\nORDER BY update_time DESC,session_id LIMIT 100\n",(RowMapper<Origin>)(r,n)->new Origin(r.getString(1),r.getString(2),r.getString(3),null,type,objectId,r.getLong(4),r.getString(5),null),actor.userId(),actor.departmentId(),objectId);
        // Drafts carrying a native version report it instead of the numeric object version
        return jdbc.query("SELECT s.session_id,s.title,COALESCE(JSON_UNQUOTE(JSON_EXTRACT(s.state_json,'$.status')),'ACTIVE'),\n       d.draft_id,JSON_UNQUOTE(JSON_EXTRACT(d.state_json,'$.reference.objectVersion')),d.update_time,\n       NULLIF(JSON_UNQUOTE(JSON_EXTRACT(d.state_json,'$.reference.nativeVersion')),'null')\nFROM dg_ai_business_draft d JOIN dg_ai_workbench_session s ON s.session_id=d.session_id\n  AND s.actor_id=d.actor_id AND s.department_id=d.department_id AND s.del_flag='0'\nWHERE d.actor_id=? AND d.department_id=? AND d.del_flag='0'\n  AND JSON_UNQUOTE(JSON_EXTRACT(d.state_json,'$.type'))=?\n  AND JSON_UNQUOTE(JSON_EXTRACT(d.state_json,'$.reference.objectId'))=?\nORDER BY d.update_time DESC,d.draft_id LIMIT 100\n",(RowMapper<Origin>)(r,n)->new Origin(r.getString(1),r.getString(2),r.getString(3),r.getString(4),type,objectId,r.getString(7)==null?r.getLong(5):null,r.getString(6),r.getString(7)),actor.userId(),actor.departmentId(),type,objectId);
    }
    /**
     * linkedVersion is nullable because drafts with a native version report that instead and leave
     * the numeric version null.
     */
    record Origin(String sessionId,String title,String status,String draftId,String type,String objectId,Long linkedVersion,String linkedAt,String nativeVersion){
        /**
         * Builds an origin from a primitive version with no native version.
         */
        Origin(String sessionId,String title,String status,String draftId,String type,String objectId,long linkedVersion,String linkedAt){this(sessionId,title,status,draftId,type,objectId,linkedVersion,linkedAt,null);}
    }
}
