// Stand-in provider of the system service's role API, answering from the seed.
package stubs.hosts.system;

import cn.bririro.system.api.RemoteRoleService;
import cn.bririro.system.api.model.RoleDTO;

import java.util.List;

import org.apache.dubbo.config.annotation.DubboService;

@DubboService
public class RemoteRoleServiceStandIn implements RemoteRoleService {
    private final SystemSeed seed;

    public RemoteRoleServiceStandIn(SystemSeed seed) { this.seed = seed; }

    @Override
    public RoleDTO selectActiveRoleByIdAndDept(Long roleId, Long deptId) {
        return seed.role(roleId).filter(r -> r.deptId() == deptId && "0".equals(r.status()))
                .map(SystemSeed.Role::dto).orElse(null);
    }

    @Override
    public List<RoleDTO> searchActiveRolesByDept(long deptId, String keyword, int limit) {
        String needle = keyword == null ? "" : keyword;
        return seed.roles().stream()
                .filter(r -> r.deptId() == deptId && "0".equals(r.status()))
                .filter(r -> r.key().contains(needle) || r.name().contains(needle))
                .limit(limit).map(SystemSeed.Role::dto).toList();
    }
}
