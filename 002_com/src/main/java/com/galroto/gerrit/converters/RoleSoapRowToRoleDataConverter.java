/*
 * Exposes a RoleSoapRow through TeamForgeRoleData by an anonymous wrapper whose four getters
 * forward to the row on every call. The wrapper copies nothing. It is a Guava Function, so it can
 * be used with transforms, and it is a singleton because it keeps no state.
 */
package com.galroto.gerrit.converters;

import com.galroto.ce.soap60.webservices.rbac.RoleSoapRow;
import com.google.common.base.Function;
import com.google.inject.Singleton;

/**
 * Converts (wraps) a RoleSoapRow into a TeamForgeRoleData.
 *
 */
@Singleton
public class RoleSoapRowToRoleDataConverter implements
    Function<RoleSoapRow, TeamForgeRoleData> {

  @Override
  public TeamForgeRoleData apply(final RoleSoapRow row) {
    return new TeamForgeRoleData() {
      @Override
      public String getId() {
        return row.getId();
      }

      @Override
      public String getTitle() {
        return row.getTitle();
      }

      @Override
      public String getCreatedInProjectId() {
        return row.getCreatedInProjectId();
      }

      @Override
      public String getRoleType() {
        return row.getRoleType();
      }
    };
  }
}
