package com.galroto.ce.soap60.webservices.rbac;

/*
 * Stand-in for a TeamForge SOAP SDK client type (stubs/teamforge-sdk): the members the project
 * calls, carried by the stand-in's own wire form (see ClientSoapStubFactory).
 */
public class RoleSoapList implements java.io.Serializable {
  private static final long serialVersionUID = 1L;
  private RoleSoapRow[] dataRows;

  public RoleSoapRow[] getDataRows() {
    return dataRows;
  }

  public void setDataRows(RoleSoapRow[] dataRows) {
    this.dataRows = dataRows;
  }
}
