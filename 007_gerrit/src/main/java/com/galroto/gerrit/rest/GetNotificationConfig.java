/*
 * A REST read view that returns a project's notification configurations through
 * NotificationConfigControl.fill. That call lists them through the manager without saving
 * anything. The result is a NotificationConfigResource, which carries error code 1 when the caller
 * does not own the project.
 */
package com.galroto.gerrit.rest;

import com.google.gerrit.extensions.restapi.AuthException;
import com.google.gerrit.extensions.restapi.BadRequestException;
import com.google.gerrit.extensions.restapi.ResourceConflictException;
import com.google.gerrit.extensions.restapi.RestReadView;
import com.google.gerrit.server.project.ProjectResource;
import com.google.inject.Inject;

public class GetNotificationConfig implements RestReadView<ProjectResource> {

    private final NotificationConfigControl control;

    @Inject
    GetNotificationConfig(NotificationConfigControl control) {
        this.control = control;
    }

    @Override
    public Object apply(ProjectResource resource) throws AuthException, BadRequestException,
            ResourceConflictException, Exception {
        return control.fill(resource);
    }
}
