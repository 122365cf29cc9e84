package org.apache.hadoop.hive.metastore.events;

import org.apache.hadoop.hive.metastore.HiveMetaStore;
import org.apache.hadoop.hive.metastore.api.GrantRevokeType;
import org.apache.hadoop.hive.metastore.api.PrincipalType;

/**
 * RoleGrantRevokeEvent
 * Event listener event sent by a metastore server to other metastore listeners when
 * grant or remove role operations occur
 */
public class RoleGrantRevokeEvent extends ListenerEvent {

  /**
   * Listener event for granting or revoking a role to a principal; the principal type tells how
   * principalName is to be read.
   */
  private final GrantRevokeType grantRevokeType;
  private final String roleName;
  private final String principalName;
  private final PrincipalType principalType;

  public RoleGrantRevokeEvent(GrantRevokeType grantRevokeType, String roleName, String
      principalName, PrincipalType principalType, boolean status, HiveMetaStore.HMSHandler handler)
  {
    // All fields are final and set only here, so the event does not change after it is built.
    super(status, handler);
    this.grantRevokeType = grantRevokeType;
    this.roleName = roleName;
    this.principalName = principalName;
    this.principalType = principalType;
  }

  /**
   * @return the grantRevokeType
   */
  public GrantRevokeType getGrantRevokeType() {
    return grantRevokeType;
  }

  /**
   * @return the roleName
   */
  public String getRoleName() {
    return roleName;
  }

  /**
   * @return the principalName
   */
  public String getPrincipalName() {
    return principalName;
  }

  public PrincipalType getPrincipalType() {
    return principalType;
  }

}
