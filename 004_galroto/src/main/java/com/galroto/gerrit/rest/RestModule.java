/*
 * Registers the project-level REST endpoints: GET rewrites lists backup refs, and POST operations
 * deletes one of them.
 */
package com.galroto.gerrit.rest;

import com.google.gerrit.extensions.restapi.RestApiModule;
import com.google.gerrit.server.project.ProjectResource;

public class RestModule extends RestApiModule {
  @Override
  protected void configure() {
    get(ProjectResource.PROJECT_KIND, "rewrites").to(RewritesRestView.class);
    post(ProjectResource.PROJECT_KIND, "operations").to(DeleteRewrite.class);
  }
}
