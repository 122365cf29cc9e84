/*
 * Stores each batch as one JSON state row in dg_ai_suggestion_batch. Every query filters on
 * del_flag '0' and on the actor's id and department, so a batch belonging to another user or
 * department is never returned. A missing row and a foreign one both give the same 403 from read.
 */
package cn.bririro.datagov.integration.workbenchbatch;

import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

import tools.jackson.databind.json.JsonMapper;

@Repository @RequiredArgsConstructor class WorkbenchBatchRepository { private final JdbcTemplate jdbc; private final JsonMapper json;
 /**
  * With lock true the query ends in FOR UPDATE, holding the row until the surrounding transaction
  * ends; outside a transaction the lock is released immediately. Only the first matching row is
  * used.
  */
 Optional<WorkbenchBatchApi.Batch> find(WorkbenchBatchActor.Actor a,String id,boolean lock){return jdbc.query("SELECT state_json FROM dg_ai_suggestion_batch WHERE del_flag='0' AND batch_id=? AND actor_id=? AND department_id=?"+(lock?" FOR UPDATE":""),(rs,i)->json.readValue(rs.getString(1),WorkbenchBatchApi.Batch.class),id,a.id(),a.department()).stream().findFirst();}
 WorkbenchBatchApi.Batch read(WorkbenchBatchActor.Actor a,String id,boolean lock){return find(a,id,lock).orElseThrow(WorkbenchBatchException::forbidden);}
 /**
  * Newest first by update_time, ties broken by batch_id, and at most 100 batches per session.
  */
 List<WorkbenchBatchApi.Batch> list(WorkbenchBatchActor.Actor a,String session){return jdbc.query("SELECT state_json FROM dg_ai_suggestion_batch WHERE del_flag='0' AND session_id=? AND actor_id=? AND department_id=? ORDER BY update_time DESC,batch_id LIMIT 100",(rs,i)->json.readValue(rs.getString(1),WorkbenchBatchApi.Batch.class),session,a.id(),a.department());}
 /**
  * The version column copies the batch record's version so a later save can compare it; the actor
  * is recorded as creator and updater and the department as create_dept.
  */
 void insert(WorkbenchBatchActor.Actor a,WorkbenchBatchApi.Batch b){jdbc.update("INSERT INTO dg_ai_suggestion_batch(batch_id,session_id,actor_id,department_id,state_json,version,create_dept,create_by,update_by) VALUES(?,?,?,?,CAST(? AS JSON),?,?,?,?)",b.id(),b.sessionId(),a.id(),a.department(),json.writeValueAsString(b),b.version(),a.department(),a.id(),a.id());}
 // optimistic update: fails with a conflict when the stored version no longer matches
 void save(WorkbenchBatchActor.Actor a,WorkbenchBatchApi.Batch old,WorkbenchBatchApi.Batch next){if(jdbc.update("UPDATE dg_ai_suggestion_batch SET state_json=CAST(? AS JSON),version=?,update_by=?,update_time=NOW() WHERE del_flag='0' AND batch_id=? AND actor_id=? AND department_id=? AND version=?",json.writeValueAsString(next),next.version(),a.id(),old.id(),a.id(),a.department(),old.version())!=1)throw WorkbenchBatchException.conflict("批次版本已变化，请刷新");}
}
