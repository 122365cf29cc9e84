/*
 * Performs access checks for the node task assist view. `require` asks the remote user service for
 * a decision on this purpose and accepts it only when it is allowed, matches the actor's ids and
 * purpose, and was checked recently. `currentRoles` narrows node grants to enabled, same-org,
 * positive-id roles allowing USE_FOR_JOB. It then keeps only the roles that are still active in
 * the org and include the actor as a member.
 */
package cn.bririro.datagov.integration.collectionnode;

import cn.bririro.datagov.integration.api.collectionnode.CollectionNodeApi;
import cn.bririro.system.api.RemoteRoleService;
import cn.bririro.system.api.RemoteUserService;

import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.apache.dubbo.config.annotation.DubboReference;
import org.springframework.stereotype.Component;

@Component
class NodeTaskAssistAuthority {
  /**
   * No retries and a 5000 ms timeout per call; with check=false, startup does not wait for a
   * provider.
   */
  @DubboReference(check = false, timeout = 5000, retries = 0)
  private RemoteUserService users;

  @DubboReference(check = false, timeout = 5000, retries = 0)
  private RemoteRoleService roles;

  void require(CollectionNodeActorProvider.Actor actor) {
    var purpose = "NODE_TASK_ASSIST_VIEW";
    try {
      var d = users.resolveAssetActor(actor.actorId(), actor.orgScopeId(), purpose);
      var now = Instant.now();
      // The check time must fall between 10 seconds ago and 5 seconds ahead; for example, a
      // decision checked 12 seconds ago is rejected.
      if (d == null
          || !d.allowed()
          || d.userId() != actor.actorId()
          || d.deptId() != actor.orgScopeId()
          || !purpose.equals(d.purpose())
          || d.checkedAt() == null
          || d.checkedAt().isBefore(now.minusSeconds(10))
          || d.checkedAt().isAfter(now.plusSeconds(5))) {
        throw CollectionNodeOperationException.forbidden();
      }
    } catch (RuntimeException e) {
      throw CollectionNodeOperationException.forbidden();
    }
  }

  Set<Long> currentRoles(
      CollectionNodeActorProvider.Actor actor,
      List<CollectionNodeApi.AuthorizationView> grants) {
    // More than 100 grants, or a null list, cannot be checked.
    if (grants == null || grants.size() > 100) {
      throw CollectionNodeOperationException.unprocessable("节点授权记录超出核对范围");
    }
    // A sorted set removes duplicate role ids, so each role is queried once, in ascending order.
    var candidates = new TreeSet<Long>();
    for (var g : grants) {
      if (g.status() == CollectionNodeApi.AuthorizationStatus.ENABLED
          && g.orgScopeId() == actor.orgScopeId()
          && g.roleId() > 0
          && g.actions() != null
          && g.actions().contains(CollectionNodeApi.PlatformAction.USE_FOR_JOB)) {
        candidates.add(g.roleId());
      }
    }
    // At most 20 distinct roles are checked, which caps remote calls at two per role.
    if (candidates.size() > 20) {
      throw CollectionNodeOperationException.unprocessable("节点角色过多，请在原授权页缩小核对范围");
    }
    var current = new TreeSet<Long>();
    try {
      for (var roleId : candidates) {
        var role = roles.selectActiveRoleByIdAndDept(roleId, actor.orgScopeId());
        // A role not found as active in the org is skipped, not rejected.
        if (role == null) {
          continue;
        }
        // A returned role with another id, another org or a status other than "0" is rejected.
        if (!Objects.equals(roleId, role.getRoleId())
            || !Objects.equals(actor.orgScopeId(), role.getOrgScopeId())
            || !"0".equals(role.getStatus())) {
          throw CollectionNodeOperationException.forbidden();
        }
        var members = users.selectUserIdsByRoleIds(List.of(roleId));
        if (members == null) {
          throw CollectionNodeOperationException.forbidden();
        }
        if (members.contains(actor.actorId())) {
          current.add(roleId);
        }
      }
    } catch (CollectionNodeOperationException rejected) {
      throw rejected;
    } catch (RuntimeException unavailable) {
      throw CollectionNodeOperationException.unprocessable("当前角色成员关系不可核验");
    }
    return Collections.unmodifiableSet(current);
  }
}
