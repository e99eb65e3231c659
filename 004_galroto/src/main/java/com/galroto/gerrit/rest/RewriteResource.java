/*
 * Response body for the rewrites GET view, filled by RewriteControl.fill with the project name,
 * the backup refs found and two permission flags.
 */
package com.galroto.gerrit.rest;

import com.google.gerrit.extensions.restapi.RestResource;

import java.util.Collection;

public class RewriteResource implements RestResource {
  private final String projectName;
  /**
   * Null until setBackupRefs is called; fill always sets it, to an empty list when nothing could
   * be read.
   */
  private Collection<BackupRef> backupRefs;
  /**
   * Both flags start false, so a user who fails the visibility check is reported as unable to
   * delete or resurrect.
   */
  private boolean canDelete = false;
  private boolean canResurrect = false;

  public RewriteResource(String projectName) {
    this.projectName = projectName;
  }

  public String getProjectName() {
    return projectName;
  }

  public Collection<BackupRef> getBackupRefs() {
    return backupRefs;
  }

  public void setBackupRefs(Collection<BackupRef> backupRefs) {
    this.backupRefs = backupRefs;
  }

  public boolean getCanDelete() {
    return canDelete;
  }

  public void setCanDelete(boolean canDelete) {
    this.canDelete = canDelete;
  }

  public boolean getCanResurrect() {
    return canResurrect;
  }

  public void setCanResurrect(boolean canResurrect) {
    this.canResurrect = canResurrect;
  }
}
