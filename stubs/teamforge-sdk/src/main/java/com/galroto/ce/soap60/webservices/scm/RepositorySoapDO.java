/*
 * Carries a repository's fields as plain bean properties with no checks, so any value, null
 * included, is stored and returned as given.
 */
package com.galroto.ce.soap60.webservices.scm;

/*
 * Stand-in for a TeamForge SOAP SDK client type (stubs/teamforge-sdk): the members the project
 * calls, carried by the stand-in's own wire form (see ClientSoapStubFactory).
 */
public class RepositorySoapDO implements java.io.Serializable {
  private static final long serialVersionUID = 1L;
  private String id;
  private String systemId;
  private String projectId;
  private String path;
  private String title;
  private String description;
  private String repositoryDirectory;
  private boolean idRequiredOnCommit;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getSystemId() {
    return systemId;
  }

  public void setSystemId(String systemId) {
    this.systemId = systemId;
  }

  public String getProjectId() {
    return projectId;
  }

  public void setProjectId(String projectId) {
    this.projectId = projectId;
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

  public String getRepositoryDirectory() {
    return repositoryDirectory;
  }

  public void setRepositoryDirectory(String repositoryDirectory) {
    this.repositoryDirectory = repositoryDirectory;
  }

  public boolean getIdRequiredOnCommit() {
    return idRequiredOnCommit;
  }

  public void setIdRequiredOnCommit(boolean idRequiredOnCommit) {
    this.idRequiredOnCommit = idRequiredOnCommit;
  }
}
