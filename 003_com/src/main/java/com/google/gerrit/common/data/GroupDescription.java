/*
 * Groups two nested group views: Basic gives UUID, name and visibility, and Internal adds the
 * account group.
 */
package com.google.gerrit.common.data;

import com.google.gerrit.reviewdb.client.AccountGroup;

public class GroupDescription {
  public interface Basic {
    AccountGroup.UUID getGroupUUID();

    String getName();

    boolean isVisibleToAll();
  }

  public interface Internal extends Basic {
    AccountGroup getAccountGroup();
  }

  private GroupDescription() {
  }
}
