package cn.bririro.datagov.integration.api.aiassistant;

import java.io.Serializable;
import java.time.Instant;

/** Whether the calling (propagated) user may view or edit an active workbench session, for session attachments. */
public interface WorkbenchAttachmentSessionScope {

    Scope require(String sessionId, boolean editing);

    record Scope(String sessionId, long userId, long departmentId, boolean editing, Instant checkedAt)
            implements Serializable {}
}
