// Stand-in for the system service's role model.
package cn.bririro.system.api.model;

import java.io.Serializable;

import lombok.Data;

@Data
public class RoleDTO implements Serializable {
    private Long roleId;
    private String roleName;
    private String roleKey;
    private Long orgScopeId;
    /** "0" is active. */
    private String status;
}
