/*
 * Looks up platform roles within an organization scope, either one role by id or candidates by
 * keyword up to a limit.
 */
package cn.bririro.datagov.integration.collectionnode;

import cn.bririro.datagov.integration.api.collectionnode.CollectionNodeApi;

import java.util.List;

/** 采集节点授权使用的平台角色目录入口。 */
public interface CollectionNodeRoleDirectory {

  CollectionNodeApi.RoleCandidate requireRole(long roleId, long orgScopeId);

  List<CollectionNodeApi.RoleCandidate> search(long orgScopeId, String keyword, int limit);
}
