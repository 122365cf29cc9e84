/*
 * Contract for session access checks, artifact lookup by draft or session, and preparing or
 * verifying drafts against a request id.
 */
package cn.bririro.datagov.integration.workbenchplan;

import java.util.List;

public interface TaskPlanDirectory {
    void requireSession(String sessionId, boolean write);

    TaskPlanApi.Artifact artifact(String draftId);

    List<TaskPlanApi.Artifact> artifacts(String sessionId);

    void prepareDraft(String draftId, long draftVersion, String requestId);

    void requirePreparedDraft(String draftId, String requestId);
}
