package com.galroto.ce.soap60.webservices.discussion;

/*
 * Stand-in for a TeamForge SOAP SDK client type (stubs/teamforge-sdk): the members the project
 * calls, carried by the stand-in's own wire form (see ClientSoapStubFactory).
 */
public class Forum2SoapList implements java.io.Serializable {
  private static final long serialVersionUID = 1L;
  private Forum2SoapRow[] dataRows;

  public Forum2SoapRow[] getDataRows() {
    return dataRows;
  }

  public void setDataRows(Forum2SoapRow[] dataRows) {
    this.dataRows = dataRows;
  }
}
