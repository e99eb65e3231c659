package com.galroto.ce.soap60.webservices.scm;

/*
 * Stand-in for a TeamForge SOAP SDK client type (stubs/teamforge-sdk): the members the project
 * calls, carried by the stand-in's own wire form (see ClientSoapStubFactory).
 */
public class RepositorySoapList implements java.io.Serializable {
  private static final long serialVersionUID = 1L;
  private RepositorySoapRow[] dataRows;

  public RepositorySoapRow[] getDataRows() {
    return dataRows;
  }

  public void setDataRows(RepositorySoapRow[] dataRows) {
    this.dataRows = dataRows;
  }
}
