/*
 * Picks a UserDTO for the acting user: a Gerrit-backed one for an identified account, an empty one
 * otherwise.
 */
package com.galroto.gerrit.workflow;

import com.galroto.gerrit.workflow.data.dto.GerritUserDTO;
import com.galroto.gerrit.workflow.data.dto.UserDTO;
import com.google.gerrit.server.CurrentUser;
import com.google.gerrit.server.IdentifiedUser;
import com.google.gerrit.server.IdentifiedUser.GenericFactory;

public final class WorkflowDataUtil {
    public static UserDTO getCurrentUserDTO(final CurrentUser currentUser, final GenericFactory userFactory) {
        // Only IdentifiedUser exposes getAccountId here; any other CurrentUser, such as an
        // anonymous one, gets a blank UserDTO.
        if (currentUser instanceof IdentifiedUser) {
            return new GerritUserDTO(((IdentifiedUser) currentUser).getAccountId(), userFactory);
        } else {
            return new UserDTO();
        }
    }

    private WorkflowDataUtil() {
    }
}
