package com.galroto.ce.soap60.webservices.rbac;

/*
 * Stand-in for a TeamForge SOAP SDK client type (stubs/teamforge-sdk): the members the project
 * calls, carried by the stand-in's own wire form (see ClientSoapStubFactory).
 */
public class RoleClusterSoapRow implements java.io.Serializable {
  private static final long serialVersionUID = 1L;
  private String operationClusterName;
  private String folderId;

  public String getOperationClusterName() {
    return operationClusterName;
  }

  public void setOperationClusterName(String operationClusterName) {
    this.operationClusterName = operationClusterName;
  }

  public String getFolderId() {
    return folderId;
  }

  public void setFolderId(String folderId) {
    this.folderId = folderId;
  }
}
