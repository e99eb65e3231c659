package com.galroto.ce.soap60.webservices.rbac;

/*
 * Stand-in for a TeamForge SOAP SDK client type (stubs/teamforge-sdk): the members the project
 * calls, carried by the stand-in's own wire form (see ClientSoapStubFactory).
 */
public class RoleCluster2SoapRow implements java.io.Serializable {
  private static final long serialVersionUID = 1L;
  private String roleId;
  private String userClass;
  private String folderId;
  private String operationClusterName;

  public String getRoleId() {
    return roleId;
  }

  public void setRoleId(String roleId) {
    this.roleId = roleId;
  }

  public String getUserClass() {
    return userClass;
  }

  public void setUserClass(String userClass) {
    this.userClass = userClass;
  }

  public String getFolderId() {
    return folderId;
  }

  public void setFolderId(String folderId) {
    this.folderId = folderId;
  }

  public String getOperationClusterName() {
    return operationClusterName;
  }

  public void setOperationClusterName(String operationClusterName) {
    this.operationClusterName = operationClusterName;
  }
}
