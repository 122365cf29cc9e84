// Stand-in for the system service's user API: purpose checks for an actor, and role members.
package cn.bririro.system.api;

import java.io.Serializable;
import java.time.Instant;
import java.util.List;

public interface RemoteUserService {

    /** Whether the user of the department holds the purpose; echoes what was asked and when it was checked. */
    AssetActorDecision resolveAssetActor(Long userId, Long deptId, String purpose);

    /** The same decision for a workflow (scheduler) actor. */
    AssetActorDecision resolveWorkflowActor(Long userId, Long deptId, String purpose);

    /** Whether the owner of a background schedule may still run it, with the model and knowledge asked for. */
    AssistantScheduleActorDecision resolveAssistantScheduleActor(Long userId, Long deptId, String scheduleId,
                                                                 boolean useModel, boolean withKnowledge);

    List<Long> selectUserIdsByRoleIds(List<Long> roleIds);

    record AssetActorDecision(boolean allowed, long userId, long deptId, String purpose, Instant checkedAt)
            implements Serializable {}

    record AssistantScheduleActorDecision(boolean allowed, long userId, long deptId, String scheduleId,
                                          boolean useModel, boolean withKnowledge, Instant checkedAt)
            implements Serializable {}
}
