package com.galroto.ce.soap60.webservices.cemain;

/*
 * Stand-in for a TeamForge SOAP SDK client type (stubs/teamforge-sdk): the members the project
 * calls, carried by the stand-in's own wire form (see ClientSoapStubFactory).
 */
public class ProjectMemberSoapList implements java.io.Serializable {
  private static final long serialVersionUID = 1L;
  private ProjectMemberSoapRow[] dataRows;

  public ProjectMemberSoapRow[] getDataRows() {
    return dataRows;
  }

  public void setDataRows(ProjectMemberSoapRow[] dataRows) {
    this.dataRows = dataRows;
  }
}
