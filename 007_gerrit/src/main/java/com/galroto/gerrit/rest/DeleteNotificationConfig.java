/*
 * A REST modify view that removes one notification configuration from a project, picked by its
 * transport id. It copies the id from its own input into the manager's input type and passes that
 * to NotificationConfigControl.delete. The result is a NotificationConfigResource that holds
 * either the remaining configurations or an error code.
 */
package com.galroto.gerrit.rest;

import com.google.gerrit.extensions.restapi.AuthException;
import com.google.gerrit.extensions.restapi.BadRequestException;
import com.google.gerrit.extensions.restapi.ResourceConflictException;
import com.google.gerrit.extensions.restapi.RestModifyView;
import com.google.gerrit.server.project.ProjectResource;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class DeleteNotificationConfig implements RestModifyView<ProjectResource, DeleteNotificationConfig.Input> {
    /**
     * The request carries only the transport id, so the other fields of the manager input stay
     * false.
     */
    static class Input {
        private final String transportId;

        public Input(String transportId) {
            super();
            this.transportId = transportId;
        }

        String getTransportId() {
            return transportId;
        }
    }

    private final NotificationConfigControl control;


    @Inject
    DeleteNotificationConfig(NotificationConfigControl control) {
        this.control = control;
    }

    @Override
    public Object apply(ProjectResource resource, DeleteNotificationConfig.Input input) throws AuthException,
            BadRequestException, ResourceConflictException, Exception {
        NotificationConfigManager.Input modifyInput = new NotificationConfigManager.Input();
        modifyInput.transportId = input.getTransportId();
        // This path does not check forum permissions, only owner rights.
        return control.delete(resource, modifyInput);
    }

}
