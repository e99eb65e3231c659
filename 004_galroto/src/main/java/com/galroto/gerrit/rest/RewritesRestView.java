/*
 * Read view for GET on a project's rewrites endpoint. It passes only the project name to
 * RewriteControl.fill, which does its own visibility and permission checks and always returns a
 * RewriteResource.
 */
package com.galroto.gerrit.rest;

import com.google.gerrit.extensions.restapi.AuthException;
import com.google.gerrit.extensions.restapi.BadRequestException;
import com.google.gerrit.extensions.restapi.ResourceConflictException;
import com.google.gerrit.extensions.restapi.RestReadView;
import com.google.gerrit.server.project.ProjectResource;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class RewritesRestView implements RestReadView<ProjectResource> {
  private final RewriteControl control;

  @Inject
  RewritesRestView(RewriteControl control) {
    this.control = control;
  }

  @Override
  public Object apply(ProjectResource resource) throws AuthException,
      BadRequestException, ResourceConflictException, Exception {
    return control.fill(resource.getName());
  }
}
