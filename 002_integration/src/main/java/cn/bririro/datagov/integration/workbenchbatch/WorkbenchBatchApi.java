/*
 * Holds the records exchanged by the batch endpoints. Create lists Pick references to a draft and
 * its version, and a Batch keeps one Item per draft with its request id, state, code and nullable
 * candidate and adopted versions. View pairs each Item with its Draft, the chosen Candidate and a
 * display state and message.
 */
package cn.bririro.datagov.integration.workbenchbatch;

import java.time.Instant;
import java.util.List;
import java.util.Map;

public final class WorkbenchBatchApi { private WorkbenchBatchApi(){}
 public record Pick(String draftId,long draftVersion) {} public record Create(String id,String title,String prompt,List<Pick> items) {}
 public record Version(long version) {} public record Adopt(long version,long draftVersion) {}
 public record Item(String id,String draftId,long draftVersion,String requestId,String state,String code,Long candidateVersion,Long adoptedVersion) {}
 public record Batch(String id,String sessionId,String title,String prompt,long version,String requestHash,String state,List<Item> items,Instant updatedAt) {}
 public record Candidate(String requestId,String state,String answer,Map<String,Object> content,String code) {}
 public record Draft(String id,String sessionId,String type,String title,long version,boolean pending,boolean linked,List<Candidate> candidates) {}
 public record ItemView(Item item,Draft draft,Candidate candidate,String state,String message) {} public record View(Batch batch,List<ItemView> items) {}
}
