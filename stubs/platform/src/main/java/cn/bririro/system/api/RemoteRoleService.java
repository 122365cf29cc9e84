// Stand-in for the system service's role API.
package cn.bririro.system.api;

import cn.bririro.system.api.model.RoleDTO;

import java.util.List;

public interface RemoteRoleService {

    /** The active role with that id in that department, or null. */
    RoleDTO selectActiveRoleByIdAndDept(Long roleId, Long deptId);

    /** Active roles of the department whose key or name contains the keyword, at most limit of them. */
    List<RoleDTO> searchActiveRolesByDept(long deptId, String keyword, int limit);
}
