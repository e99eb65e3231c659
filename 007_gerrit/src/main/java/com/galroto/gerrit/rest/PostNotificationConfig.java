/*
 * Handles a POST on a project's notifications endpoint by first having the verifier check that the
 * requested transport id is reachable for the project, and only then passing the input to the
 * control object to be stored.
 */
package com.galroto.gerrit.rest;

import com.google.gerrit.extensions.restapi.AuthException;
import com.google.gerrit.extensions.restapi.BadRequestException;
import com.google.gerrit.extensions.restapi.ResourceConflictException;
import com.google.gerrit.extensions.restapi.RestModifyView;
import com.google.gerrit.server.project.ProjectResource;
import com.google.inject.Inject;

public class PostNotificationConfig implements
	RestModifyView<ProjectResource, NotificationConfigManager.Input> {

    private final NotificationVerifier verifier;
    private final NotificationConfigControl control;

    @Inject
    PostNotificationConfig(NotificationConfigControl control,
	    NotificationVerifier verifier) {
	this.control = control;
	this.verifier = verifier;
    }

    @Override
    public Object apply(ProjectResource resource,
	    NotificationConfigManager.Input input) throws AuthException,
	    BadRequestException, ResourceConflictException {
	// A failed check does not throw; the caller gets a resource for the project carrying an error
	// code instead of the updated configuration.
	if (!verifier.verify(resource.getName(), input.transportId)) {
	    NotificationConfigResource r = new NotificationConfigResource(
		    resource.getName());
	    // transport id is not accessible for this project
	    r.setErrorCode(4);
	    return r;
	}
	return control.update(resource, input);
    }

}
