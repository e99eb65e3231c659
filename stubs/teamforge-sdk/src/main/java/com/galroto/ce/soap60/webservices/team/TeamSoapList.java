package com.galroto.ce.soap60.webservices.team;

/*
 * Stand-in for a TeamForge SOAP SDK client type (stubs/teamforge-sdk): the members the project
 * calls, carried by the stand-in's own wire form (see ClientSoapStubFactory).
 */
public class TeamSoapList implements java.io.Serializable {
  private static final long serialVersionUID = 1L;
  private TeamSoapRow[] dataRows;

  public TeamSoapRow[] getDataRows() {
    return dataRows;
  }

  public void setDataRows(TeamSoapRow[] dataRows) {
    this.dataRows = dataRows;
  }
}
