package cn.bririro.datagov.integration.api.aiassistant;

import java.io.Serializable;
import java.time.Instant;

/**
 * Whom a running scheduled assistant acts for: other services ask before they serve a background read of a
 * knowledge fragment or a business object. allowed is true only for a running run of that plan, before its
 * deadline, that references exactly what is asked for; owner and department are 0 otherwise.
 */
public interface AssistantScheduleContext {

    Scope knowledgeScope(String scheduleId, String runId, String documentId, long version, int fragmentId,
                         String hash);

    ObjectScope objectScope(String scheduleId, String runId, String kind, String objectId);

    record Scope(String scheduleId, String runId, long ownerId, long departmentId, String documentId, long version,
                 int fragmentId, String hash, boolean allowed, Instant checkedAt) implements Serializable {}

    record ObjectScope(String scheduleId, String runId, long ownerId, long departmentId, String kind,
                       String objectId, Instant scheduledAt, String timezone, boolean allowed, Instant checkedAt)
            implements Serializable {}
}
