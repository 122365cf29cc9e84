// Stand-in provider of the system service's user API, answering purpose checks and role members from the seed.
package stubs.hosts.system;

import cn.bririro.system.api.RemoteUserService;

import java.time.Instant;
import java.util.List;

import org.apache.dubbo.config.annotation.DubboService;

@DubboService
public class RemoteUserServiceStandIn implements RemoteUserService {
    /** The purpose the system service grants for running a schedule in the background. */
    static final String SCHEDULE_RUN = "SCHEDULE_RUN";

    private final SystemSeed seed;

    public RemoteUserServiceStandIn(SystemSeed seed) { this.seed = seed; }

    @Override
    public AssetActorDecision resolveAssetActor(Long userId, Long deptId, String purpose) {
        return new AssetActorDecision(holds(userId, deptId, purpose), userId, deptId, purpose, Instant.now());
    }

    @Override
    public AssetActorDecision resolveWorkflowActor(Long userId, Long deptId, String purpose) {
        return resolveAssetActor(userId, deptId, purpose);
    }

    @Override
    public AssistantScheduleActorDecision resolveAssistantScheduleActor(Long userId, Long deptId, String scheduleId,
                                                                        boolean useModel, boolean withKnowledge) {
        return new AssistantScheduleActorDecision(holds(userId, deptId, SCHEDULE_RUN), userId, deptId, scheduleId,
                useModel, withKnowledge, Instant.now());
    }

    @Override
    public List<Long> selectUserIdsByRoleIds(List<Long> roleIds) {
        return seed.users().stream().filter(u -> u.roleIds().stream().anyMatch(roleIds::contains))
                .map(SystemSeed.User::id).toList();
    }

    private boolean holds(Long userId, Long deptId, String purpose) {
        return userId != null && deptId != null && purpose != null
                && seed.user(userId).filter(u -> u.deptId() == deptId && u.holdsPurpose(purpose)).isPresent();
    }
}
