package com.galroto.gerrit.converters;

import com.galroto.ce.soap60.webservices.rbac.RoleSoapDO;

/**
 * A role of a project's default access permissions, with the user class it is given to.
 */
public class DefaultAccessPermissionsRoleData implements TeamForgeRoleData {
  private final RoleSoapDO role;
  private final String userClass;

  public DefaultAccessPermissionsRoleData(RoleSoapDO role, String userClass) {
    this.role = role;
    this.userClass = userClass;
  }

  @Override
  public String getId() {
    return role.getId();
  }

  @Override
  public String getTitle() {
    return role.getTitle();
  }

  @Override
  public String getCreatedInProjectId() {
    return role.getCreatedInProjectId();
  }

  @Override
  public String getRoleType() {
    return role.getRoleType();
  }
}
