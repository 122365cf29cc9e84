/*
 * Persists reporting configurations (departments, systems and topics) and their audit trail
 * through JdbcTemplate, filtering each query by the actor's organization. map rebuilds a Stored
 * record from a row, parsing state_json back into a Command, and view turns a Stored into the API
 * View with one extra lookup for the parent's name. Passing lock adds FOR UPDATE, which holds the
 * row only inside the caller's transaction. save inserts when the command version is -1 and
 * otherwise updates only while the stored version still matches, then writes audit rows.
 */
package cn.bririro.datagov.integration.regulatoryreporting;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import cn.bririro.datagov.integration.regulatoryreporting.ReportingApi.Audit;
import cn.bririro.datagov.integration.regulatoryreporting.ReportingApi.Command;
import cn.bririro.datagov.integration.regulatoryreporting.ReportingApi.Kind;
import cn.bririro.datagov.integration.regulatoryreporting.ReportingApi.Overview;
import cn.bririro.datagov.integration.regulatoryreporting.ReportingApi.Page;
import cn.bririro.datagov.integration.regulatoryreporting.ReportingApi.View;

import lombok.RequiredArgsConstructor;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

import tools.jackson.databind.json.JsonMapper;

@Repository
@RequiredArgsConstructor
class ReportingRepository {
    private final JdbcTemplate jdbc;
    private final JsonMapper json;
    /**
     * Returns null when no row matches both organization and id, so a row of another organization
     * looks the same as a missing one.
     */
    Stored find(ReportingActor.Scope actor, String id, boolean lock) {
        return jdbc.query("SELECT * FROM dg_reporting_config WHERE organization_id=? AND config_id=?"+(lock?" FOR UPDATE":""),this::map,actor.organization(),id).stream().findFirst().orElse(null);
    }
    /**
     * Turns absence into a forbidden error, the same whether the id is unknown or belongs to
     * another organization.
     */
    Stored required(ReportingActor.Scope actor, String id, boolean lock){ Stored v=find(actor,id,lock); if(v==null) throw ReportingException.forbidden(); return v; }
    /**
     * update_time becomes LocalDateTime text with no zone offset; an unrecognized config_kind
     * value makes Kind.valueOf throw.
     */
    private Stored map(ResultSet r,int row) throws SQLException { return new Stored(r.getString("config_id"),r.getLong("organization_id"),Kind.valueOf(r.getString("config_kind")),r.getString("config_code"),r.getString("parent_id"),r.getString("root_id"),r.getLong("version"),r.getString("command_sha256"),json.readValue(r.getString("state_json"),Command.class),r.getString("credential_ref"),r.getTimestamp("update_time").toLocalDateTime().toString()); }
    /**
     * The parent is read without a lock, and its name is null if it is not found. Only whether a
     * non-blank credential reference is bound reaches the View, never the reference itself.
     */
    View view(ReportingActor.Scope actor, Stored s){ Command c=s.command(); Stored parent=s.parentId()==null?null:find(actor,s.parentId(),false); return new View(s.id(),s.version(),s.kind(),s.code(),c.name(),s.parentId(),parent==null?null:parent.command().name(),c.description(),c.enabled(),c.department(),c.system(),c.topic(),s.credential()!=null&&!s.credential().isBlank(),Long.toString(s.organization()),s.updatedAt()); }
    /**
     * Builds the WHERE clause and its arguments side by side so placeholders and values line up; a
     * keyword fills two of them, for name and code. The clause runs first as COUNT(*) for the
     * total, then with LIMIT and OFFSET, with config_id breaking update_time ties; page 3 with
     * size 20 gives OFFSET 40. keyword must not be null, and each row with a parent costs one more
     * query in view.
     */
    Page<View> list(ReportingActor.Scope actor, Kind kind, String keyword, String parent, Boolean enabled, int page, int size){ String where=" WHERE organization_id=? AND config_kind=?"; List<Object> args=new ArrayList<>(List.of(actor.organization(),kind.name())); if(!keyword.isEmpty()){ where+=" AND (INSTR(LOWER(config_name),LOWER(?))>0 OR INSTR(LOWER(config_code),LOWER(?))>0)"; args.add(keyword); args.add(keyword); } if(parent!=null){ where+=" AND parent_id=?"; args.add(parent); } if(enabled!=null){ where+=" AND enabled=?"; args.add(enabled?1:0); } long total=jdbc.queryForObject("SELECT COUNT(*) FROM dg_reporting_config"+where,Long.class,args.toArray()); args.add(size); args.add((page-1)*size); List<Stored> rows=jdbc.query("SELECT * FROM dg_reporting_config"+where+" ORDER BY update_time DESC,config_id LIMIT ? OFFSET ?",this::map,args.toArray()); return new Page<>(rows.stream().map(s->view(actor,s)).toList(),total); }
    /**
     * Only enabled children are counted.
     */
    boolean activeChildren(ReportingActor.Scope actor,String id){ Long total=jdbc.queryForObject("SELECT COUNT(*) FROM dg_reporting_config WHERE organization_id=? AND parent_id=? AND enabled=1",Long.class,actor.organization(),id); return total>0; }
    // The stored state never carries the credential reference; it is kept in its own column.
    void save(ReportingActor.Scope a,String id,String root,Command c,String credential,String hash){ Command safe=new Command(c.version(),c.kind(),c.code(),c.name(),c.parentId(),c.description(),c.enabled(),c.department(),c.system(),c.topic(),null); String payload=json.writeValueAsString(safe); if(c.version()==-1) jdbc.update("INSERT INTO dg_reporting_config(config_id,organization_id,config_kind,config_code,config_name,parent_id,root_id,enabled,state_json,credential_ref,version,command_sha256,create_dept,create_by,update_by) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",id,a.organization(),c.kind().name(),c.code(),c.name(),c.parentId(),root,c.enabled()?1:0,payload,credential,0,hash,a.organization(),a.user(),a.user()); else { if(jdbc.update("UPDATE dg_reporting_config SET config_name=?,enabled=?,state_json=?,credential_ref=?,version=version+1,command_sha256=?,update_by=?,update_time=CURRENT_TIMESTAMP WHERE organization_id=? AND config_id=? AND version=?",c.name(),c.enabled()?1:0,payload,credential,hash,a.user(),a.organization(),id,c.version())!=1) throw ReportingException.conflict("配置已被修改，请刷新后重试"); } audit(a,id,c.version()==-1?"CREATE":"UPDATE",c.version()+1); if(c.credentialReference()!=null) audit(a,id,"CREDENTIAL_BINDING_CHANGED",c.version()+1); }
    void audit(ReportingActor.Scope a,String id,String action,long version){ audit(a,id,action,version,null); }
    /**
     * The key is a fresh random UUID and the actor's user id comes from the scope; save passes the
     * version it produced, 0 for a create from -1 and 4 for an update from 3.
     */
    void audit(ReportingActor.Scope a,String id,String action,long version,String reason){ jdbc.update("INSERT INTO dg_reporting_audit(audit_id,organization_id,object_id,action_name,actor_id,object_version,reason) VALUES(?,?,?,?,?,?,?)",UUID.randomUUID().toString(),a.organization(),id,action,a.user(),version,reason); }
    /**
     * Checks existence first, so an unknown or foreign id fails as forbidden instead of giving an
     * empty page.
     */
    Page<Audit> history(ReportingActor.Scope a,String id,int page,int size){ required(a,id,false); return objectHistory(a,id,page,size); }
    /**
     * Does no existence check of its own; entries come newest first, with audit_id breaking ties.
     */
    Page<Audit> objectHistory(ReportingActor.Scope a,String id,int page,int size){ long total=jdbc.queryForObject("SELECT COUNT(*) FROM dg_reporting_audit WHERE organization_id=? AND object_id=?",Long.class,a.organization(),id); List<Audit> rows=jdbc.query("SELECT * FROM dg_reporting_audit WHERE organization_id=? AND object_id=? ORDER BY create_time DESC,audit_id LIMIT ? OFFSET ?",(r,n)->new Audit(r.getString("audit_id"),r.getString("action_name"),Long.toString(r.getLong("actor_id")),r.getLong("object_version"),r.getString("reason"),r.getTimestamp("create_time").toLocalDateTime().toString()),a.organization(),id,size,(page-1)*size); return new Page<>(rows,total); }
    // counts: departments, systems, topics, enabled topics
    Overview overview(ReportingActor.Scope a){ long[] counts=new long[4]; jdbc.query("SELECT config_kind,enabled,COUNT(*) AS amount FROM dg_reporting_config WHERE organization_id=? GROUP BY config_kind,enabled",r->{ long amount=r.getLong("amount"); switch(Kind.valueOf(r.getString("config_kind"))){ case DEPARTMENT->counts[0]+=amount; case SYSTEM->counts[1]+=amount; case TOPIC->{ counts[2]+=amount; if(r.getInt("enabled")==1) counts[3]+=amount; } default->{} } },a.organization()); return new Overview(counts[0],counts[1],counts[2],counts[3]); }
    /**
     * hash holds command_sha256 and credential holds credential_ref, which save keeps out of the
     * stored command.
     */
    record Stored(String id,long organization,Kind kind,String code,String parentId,String rootId,long version,String hash,Command command,String credential,String updatedAt){}
}
