package com.galroto.ce.soap60.webservices.rbac;

/*
 * Stand-in for a TeamForge SOAP SDK client type (stubs/teamforge-sdk): the members the project
 * calls, carried by the stand-in's own wire form (see ClientSoapStubFactory).
 */
public class RoleRequestSoapList implements java.io.Serializable {
  private static final long serialVersionUID = 1L;
  private RoleRequestSoapRow[] dataRows;

  public RoleRequestSoapRow[] getDataRows() {
    return dataRows;
  }

  public void setDataRows(RoleRequestSoapRow[] dataRows) {
    this.dataRows = dataRows;
  }
}
