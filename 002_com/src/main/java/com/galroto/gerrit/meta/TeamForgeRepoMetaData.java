/*
 * Plain record of one repository's TeamForge identity and location fields. Equality and hash use
 * only repoId, so two records with the same repoId count as the same even when other fields
 * differ, and two with null repoId are equal. The no-argument constructor and setters are
 * package-private, so only code in this package can fill in or change a record.
 */
package com.galroto.gerrit.meta;

import java.util.Objects;

/**
 * Integration with Gerrit's meta-data that represents the mapping that exists between gerrit repos
 * and TeamForge repos
 * 
 */
public class TeamForgeRepoMetaData {
  private String repoId;
  private String path;
  private String title;
  private String directory;
  private String projectId;
  private String projectPath;

  /**
   * Leaves every field null until the package-private setters fill it in.
   */
  TeamForgeRepoMetaData() {
  }

  protected TeamForgeRepoMetaData(String repoId, String path, String title,
          String directory, String projectId, String projectPath) {
    // TODO Validate arguments
    this.repoId = repoId;
    this.path = path;
    this.title = title;
    this.directory = directory;
    this.projectId = projectId;
    this.projectPath = projectPath;
  }

  @Override
  public int hashCode() {
    // Must stay in step with equals, which also compares only repoId.
    return Objects.hash(repoId);
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof TeamForgeRepoMetaData) {
      TeamForgeRepoMetaData other = (TeamForgeRepoMetaData) obj;
      return Objects.equals(repoId, other.repoId);
    }
    return false;
  }

  public String getRepoId() {
    return repoId;
  }

  public String getPath() {
    return path;
  }

  public String getTitle() {
    return title;
  }

  public String getDirectory() {
    return directory;
  }

  public String getProjectId() {
    return projectId;
  }

  public String getProjectPath() {
    return projectPath;
  }

  /**
   * Changing repoId changes the hash, so it should not be called while the record is in a
   * hash-based collection.
   */
  void setRepoId(String repoId) {
    this.repoId = repoId;
  }

  void setPath(String path) {
    this.path = path;
  }

  void setTitle(String title) {
    this.title = title;
  }

  void setDirectory(String directory) {
    this.directory = directory;
  }

  void setProjectId(String projectId) {
    this.projectId = projectId;
  }

  void setProjectPath(String projectPath) {
    this.projectPath = projectPath;
  }
}
