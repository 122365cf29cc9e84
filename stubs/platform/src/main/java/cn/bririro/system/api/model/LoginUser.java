// Stand-in for the system service's login user model.
package cn.bririro.system.api.model;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import lombok.Data;

@Data
public class LoginUser implements Serializable {
    private Long userId;
    private Long deptId;
    private String username;
    private List<RoleDTO> roles;
    private Set<String> menuPermission;
}
