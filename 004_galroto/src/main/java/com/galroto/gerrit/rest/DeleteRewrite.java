/*
 * Handles a POST to a project's operations endpoint by passing the project and request body to
 * RewriteControl.delete. That method checks the backup name's prefix and repository access, then
 * deletes the ref.
 */
package com.galroto.gerrit.rest;

import com.google.gerrit.extensions.restapi.AuthException;
import com.google.gerrit.extensions.restapi.BadRequestException;
import com.google.gerrit.extensions.restapi.ResourceConflictException;
import com.google.gerrit.extensions.restapi.RestModifyView;
import com.google.gerrit.server.project.ProjectResource;
import com.google.inject.Inject;

import java.io.IOException;

public class DeleteRewrite implements RestModifyView<ProjectResource, DeleteRewrite.Input> {
  private final RewriteControl control;

  public static class Input {
    /**
     * The full ref name to remove; RewriteControl rejects it unless it starts with refs/rewrite/
     * or refs/delete/.
     */
    private String backupName;

    public Input(String backupName) {
      this.backupName = backupName;
    }

    String getBackupName() {
      return backupName;
    }
  }

  @Inject
  DeleteRewrite(RewriteControl control) {
    this.control = control;
  }

  @Override
  public Object apply(ProjectResource resource, Input input) throws AuthException,
      BadRequestException, ResourceConflictException, IOException {
    return control.delete(resource, input);
  }
}
