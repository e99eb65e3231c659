package com.galroto.ce.soap60.webservices.cemain;

/*
 * Stand-in for a TeamForge SOAP SDK client type (stubs/teamforge-sdk): the members the project
 * calls, carried by the stand-in's own wire form (see ClientSoapStubFactory).
 */
public class ProjectSoapDO implements java.io.Serializable {
  private static final long serialVersionUID = 1L;
  private String id;
  private String path;
  private String title;
  private String description;
  private String parentProjectId;
  private boolean locked;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getPath() {
    return path;
  }

  public void setPath(String path) {
    this.path = path;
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

  public String getParentProjectId() {
    return parentProjectId;
  }

  public void setParentProjectId(String parentProjectId) {
    this.parentProjectId = parentProjectId;
  }

  public boolean getLocked() {
    return locked;
  }

  public void setLocked(boolean locked) {
    this.locked = locked;
  }
}
