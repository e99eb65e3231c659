package com.galroto.ce.soap60.webservices.cemain;

/*
 * Stand-in for a TeamForge SOAP SDK client type (stubs/teamforge-sdk): the members the project
 * calls, carried by the stand-in's own wire form (see ClientSoapStubFactory).
 */
public class UserSoapDO implements java.io.Serializable {
  private static final long serialVersionUID = 1L;
  private String username;
  private String fullName;
  private String email;
  private String status;
  private String alternateEmail1;
  private String alternateEmail2;
  private String alternateEmail3;
  private boolean superUser;
  private boolean restrictedUser;

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public String getFullName() {
    return fullName;
  }

  public void setFullName(String fullName) {
    this.fullName = fullName;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public String getAlternateEmail1() {
    return alternateEmail1;
  }

  public void setAlternateEmail1(String alternateEmail1) {
    this.alternateEmail1 = alternateEmail1;
  }

  public String getAlternateEmail2() {
    return alternateEmail2;
  }

  public void setAlternateEmail2(String alternateEmail2) {
    this.alternateEmail2 = alternateEmail2;
  }

  public String getAlternateEmail3() {
    return alternateEmail3;
  }

  public void setAlternateEmail3(String alternateEmail3) {
    this.alternateEmail3 = alternateEmail3;
  }

  public boolean getSuperUser() {
    return superUser;
  }

  public void setSuperUser(boolean superUser) {
    this.superUser = superUser;
  }

  public boolean getRestrictedUser() {
    return restrictedUser;
  }

  public void setRestrictedUser(boolean restrictedUser) {
    this.restrictedUser = restrictedUser;
  }
}
