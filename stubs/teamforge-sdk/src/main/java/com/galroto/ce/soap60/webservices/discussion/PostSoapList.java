package com.galroto.ce.soap60.webservices.discussion;

/*
 * Stand-in for a TeamForge SOAP SDK client type (stubs/teamforge-sdk): the members the project
 * calls, carried by the stand-in's own wire form (see ClientSoapStubFactory).
 */
public class PostSoapList implements java.io.Serializable {
  private static final long serialVersionUID = 1L;
  private PostSoapRow[] dataRows;

  public PostSoapRow[] getDataRows() {
    return dataRows;
  }

  public void setDataRows(PostSoapRow[] dataRows) {
    this.dataRows = dataRows;
  }
}
