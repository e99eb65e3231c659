package com.galroto.ce.soap60.webservices.cemain;

/*
 * Stand-in for a TeamForge SOAP SDK client type (stubs/teamforge-sdk): the members the project
 * calls, carried by the stand-in's own wire form (see ClientSoapStubFactory).
 */
public class ProjectMemberSoapRow implements java.io.Serializable {
  private static final long serialVersionUID = 1L;
  private String userName;
  private String fullName;

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public String getFullName() {
    return fullName;
  }

  public void setFullName(String fullName) {
    this.fullName = fullName;
  }
}
