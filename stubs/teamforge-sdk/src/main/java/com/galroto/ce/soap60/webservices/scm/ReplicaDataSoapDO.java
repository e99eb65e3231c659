package com.galroto.ce.soap60.webservices.scm;

/*
 * Stand-in for a TeamForge SOAP SDK client type (stubs/teamforge-sdk): the members the project
 * calls, carried by the stand-in's own wire form (see ClientSoapStubFactory).
 */
public class ReplicaDataSoapDO implements java.io.Serializable {
  private static final long serialVersionUID = 1L;
  private String id;
  private String externalSystemId;
  private String hostname;
  private String title;
  private String description;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public void setExternalSystemId(String externalSystemId) {
    this.externalSystemId = externalSystemId;
  }

  public String getHostname() {
    return hostname;
  }

  public void setHostname(String hostname) {
    this.hostname = hostname;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }
}
