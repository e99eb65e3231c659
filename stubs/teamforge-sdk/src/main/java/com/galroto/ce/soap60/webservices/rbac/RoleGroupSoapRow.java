package com.galroto.ce.soap60.webservices.rbac;

/*
 * Stand-in for a TeamForge SOAP SDK client type (stubs/teamforge-sdk): the members the project
 * calls, carried by the stand-in's own wire form (see ClientSoapStubFactory).
 */
public class RoleGroupSoapRow implements java.io.Serializable {
  private static final long serialVersionUID = 1L;
  private String roleId;
  private String groupId;

  public String getRoleId() {
    return roleId;
  }

  public void setRoleId(String roleId) {
    this.roleId = roleId;
  }

  public String getGroupId() {
    return groupId;
  }

  public void setGroupId(String groupId) {
    this.groupId = groupId;
  }
}
