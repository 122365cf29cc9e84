/*
 * Listener event recording whether privileges were granted or revoked and which PrivilegeBag was
 * involved, alongside the status and handler that are passed to ListenerEvent.
 */
package org.apache.hadoop.hive.metastore.events;

import org.apache.hadoop.hive.metastore.HiveMetaStore;
import org.apache.hadoop.hive.metastore.api.GrantRevokeType;
import org.apache.hadoop.hive.metastore.api.PrivilegeBag;

public class GrantRevokeEvent extends ListenerEvent {

  private final GrantRevokeType type;
  private final PrivilegeBag privileges;

  public GrantRevokeEvent(GrantRevokeType type, PrivilegeBag privileges,
      boolean status, HiveMetaStore.HMSHandler handler) {
    super(status, handler);
    this.type = type;
    this.privileges = privileges;
  }

  /**
   * @return grant or revoke
   */
  public GrantRevokeType getType() {
    return type;
  }

  /**
   * @return privilege information
   */
  public PrivilegeBag getPrivileges() {
    return privileges;
  }

}
