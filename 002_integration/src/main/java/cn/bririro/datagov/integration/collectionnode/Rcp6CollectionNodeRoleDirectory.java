/*
 * Validates and searches roles within one org scope through the remote role service over Dubbo.
 * Both paths pass every returned role through candidate(), which rejects it if its id, name or key
 * is missing, its scope differs, or its status is not "0". Search also rejects a result set that
 * is larger than requested or holds duplicates.
 */
package cn.bririro.datagov.integration.collectionnode;

import cn.bririro.datagov.integration.api.collectionnode.CollectionNodeApi.RoleCandidate;
import cn.bririro.system.api.RemoteRoleService;
import cn.bririro.system.api.model.RoleDTO;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.dubbo.config.annotation.DubboReference;
import org.springframework.stereotype.Component;

/**
 * 通过 RCP-6 Dubbo 角色服务查询组织范围内的活跃角色。
 */
@Component
public class Rcp6CollectionNodeRoleDirectory implements CollectionNodeRoleDirectory {
    /**
     * Upper bound for search; limits outside 1..20 are rejected before the remote call.
     */
    private static final int MAX_LIMIT = 20;

    @DubboReference(check = false, timeout = 3000, retries = 0)
    private RemoteRoleService roleService;

    /**
     * Lets the role service be passed in directly; the public no-arg constructor relies on the
     * Dubbo reference instead.
     */
    Rcp6CollectionNodeRoleDirectory(RemoteRoleService roleService) {
        this.roleService = roleService;
    }

    public Rcp6CollectionNodeRoleDirectory() {
    }

    @Override
    public RoleCandidate requireRole(long roleId, long orgScopeId) {
        // Non-positive ids fail before any remote call.
        if (roleId <= 0 || orgScopeId <= 0)
            throw CollectionNodeOperationException.unprocessable("角色验证失败");
        RoleDTO role = roleService.selectActiveRoleByIdAndDept(roleId, orgScopeId);
        return candidate(role, roleId, orgScopeId);
    }

    @Override
    public List<RoleCandidate> search(long orgScopeId, String keyword, int limit) {
        // A null keyword searches as empty, and the 100-character limit applies after trimming.
        String normalized = keyword == null ? "" : keyword.trim();
        if (orgScopeId <= 0 || normalized.length() > 100 || limit < 1 || limit > MAX_LIMIT)
            throw CollectionNodeOperationException.unprocessable("角色候选请求无效");
        List<RoleDTO> roles = roleService.searchActiveRolesByDept(
                orgScopeId, normalized, limit);
        // A reply with more rows than asked for is treated as invalid, not truncated.
        if (roles == null || roles.size() > limit)
            throw CollectionNodeOperationException.unprocessable("角色目录返回无效数据");
        Set<Long> roleIds = new HashSet<>();
        Set<String> roleKeys = new HashSet<>();
        return roles.stream().map(role -> {
            RoleCandidate candidate = candidate(role, null, orgScopeId);
            // A duplicate id or a duplicate key makes the whole result ambiguous. For example, two
            // rows with the same roleKey fail even if their ids differ.
            if (!roleIds.add(candidate.roleId()) || !roleKeys.add(candidate.roleKey()))
                throw CollectionNodeOperationException.unprocessable("角色目录返回歧义数据");
            return candidate;
        }).toList();
    }

    /**
     * requiredRoleId is null for search; for requireRole the returned id must equal the requested
     * one.
     */
    private static RoleCandidate candidate(RoleDTO role, Long requiredRoleId, long orgScopeId) {
        if (role == null || role.getRoleId() == null || role.getRoleId() <= 0
                || (requiredRoleId != null && !requiredRoleId.equals(role.getRoleId()))
                || role.getOrgScopeId() == null
                || role.getOrgScopeId().longValue() != orgScopeId
                || !"0".equals(role.getStatus())
                || role.getRoleName() == null || role.getRoleName().isBlank()
                || role.getRoleKey() == null || role.getRoleKey().isBlank()) {
            throw CollectionNodeOperationException.unprocessable("角色验证失败");
        }
        return new RoleCandidate(role.getRoleId(), role.getRoleName(),
                role.getRoleKey(), orgScopeId);
    }
}
