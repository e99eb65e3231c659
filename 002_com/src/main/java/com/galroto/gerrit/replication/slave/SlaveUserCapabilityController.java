package com.galroto.gerrit.replication.slave;

import com.google.common.collect.Sets;
import com.google.gerrit.server.CurrentUser;
import com.google.gerrit.server.account.DefaultUserCapabilityController;
import com.google.gerrit.server.account.UserAccess;
import com.google.gerrit.server.account.UserCapabilityController;
import com.google.gerrit.server.account.UserCapabilityControllerFactory;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.Set;

/**
 * Controls the set of capabilities for users.
 *
 * If user can administrate the server
 * then delegates calls to the default user capability controller,
 * otherwise, for all other users checks first if capability name is in the whitelist.
 */
public class SlaveUserCapabilityController implements UserCapabilityController {

    /**
     * Capabilities that non-admins can still hold. Being listed does not grant a capability; the
     * default controller must also allow it.
     */
    private static final Set<String> CAPABILITIES_WHITELIST = Sets.newHashSet(
        "streamEvents",
        "flushCaches",
        "viewAllAccounts",
        "viewCaches",
        "viewPlugins",
        "viewConnections",
        "viewQueue",
        "runGC",
        "killTask");
    private final UserCapabilityController defaultController;

    interface Factory extends UserCapabilityControllerFactory {}

    @Inject
    SlaveUserCapabilityController(
            final DefaultUserCapabilityController.Factory controllerFactory,
            @Assisted final CurrentUser currentUser) {
        this.defaultController = controllerFactory.create(currentUser);
    }

    @Override
    public boolean canPerform(final String permissionName) {
        // Admins skip the whitelist, and every capability goes to the default controller.
        if (!canAdministrateServer() && !CAPABILITIES_WHITELIST.contains(permissionName)) {
            return false;
        }

        return this.defaultController.canPerform(permissionName);
    }

    @Override
    public boolean canAdministrateServer() {
        // Not filtered by the whitelist, so admin status always comes from the default controller.
        return this.defaultController.canAdministrateServer();
    }

    /**
     * Allow e-mail only to be sent to server admins.
     *
     * @return whether a user has the capability to email reviewers
     */
    public boolean canEmailReviewers() {
        // Depends only on admin capability, not on the whitelist or any check by the default
        // controller.
        return canAdministrateServer();
    }

    @Override
    public UserAccess getUserAccess() {
        return this.defaultController.getUserAccess();
    }

    @Override
    public CurrentUser getCurrentUser() {
        return this.defaultController.getCurrentUser();
    }
}
