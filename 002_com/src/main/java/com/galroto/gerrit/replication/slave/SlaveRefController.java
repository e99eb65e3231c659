/*
 * Wraps Gerrit's default ref controller for one EffectiveControl. For a user who cannot
 * administrate the server, any permission outside the whitelist is refused. In that case
 * doCanPerform and canForcePerform return false and isForceBlocked returns true. Whitelisted
 * permissions, and every permission for administrators, are answered by the default controller.
 * The administrator check is made once per instance and cached.
 */
package com.galroto.gerrit.replication.slave;

import com.google.common.collect.Sets;
import com.google.gerrit.server.CurrentUser;
import com.google.gerrit.server.project.DefaultRefController;
import com.google.gerrit.server.project.EffectiveControl;
import com.google.gerrit.server.project.RefController;
import com.google.gerrit.server.project.RefControllerFactory;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.Set;

/**
 * Controls access to buttons for different users.
 *
 * If user can administrate the server
 * then delegates calls to default ref controller.
 * Otherwise checks permission names against the
 * whitelist, and if listed, then delegates calls to default ref controller.
 */
public class SlaveRefController implements RefController {

    /**
     * Names are matched exactly and case-sensitively. For a non-admin, "push" gives false from
     * doCanPerform and true from isForceBlocked, while "read" is passed on to the default
     * controller.
     */
    private static final Set<String> PERMISSIONS_WHITELIST = Sets.newHashSet(
            "read",
            "viewDrafts");
    private final RefController defaultController;

    /**
     * Boxed so that null means not yet computed. Once set, the value is kept for the lifetime of
     * this controller, and the field is not synchronized.
     */
    private Boolean canAdministrate;

    /**
     * Assisted-injection factory that creates this controller from an EffectiveControl, like the
     * factory for the default controller it wraps.
     */
    interface Factory extends RefControllerFactory {}

    @Inject
    SlaveRefController(
            final DefaultRefController.Factory controllerFactory,
            @Assisted final EffectiveControl effective) {

        this.defaultController = controllerFactory.create(effective);
    }

    @Override
    public boolean doCanPerform(final String permissionName, final boolean block) {
        if (!canAdministrate() && !PERMISSIONS_WHITELIST.contains(permissionName)) {
            return false;
        }

        return this.defaultController.doCanPerform(permissionName, block);
    }

    @Override
    public boolean canForcePerform(final String permissionName) {
        if (!canAdministrate() && !PERMISSIONS_WHITELIST.contains(permissionName)) {
            return false;
        }

        return this.defaultController.canForcePerform(permissionName);
    }

    @Override
    public boolean isForceBlocked(final String permissionName) {
        if (!canAdministrate() && !PERMISSIONS_WHITELIST.contains(permissionName)) {
            // Here the refusal is true, meaning blocked, which is the opposite sense of the false
            // returned by the two methods above.
            return true;
        }

        return this.defaultController.isForceBlocked(permissionName);
    }

    @Override
    public EffectiveControl getEffective() {
        return this.defaultController.getEffective();
    }

    /**
     * The user comes from the project control inside the default controller's EffectiveControl, so
     * it is the same user that the wrapped controller checks.
     */
    private boolean canAdministrate() {
        if (this.canAdministrate == null) {
            final CurrentUser user = this.defaultController.getEffective().projectControl.getUser();
            this.canAdministrate = user.getCapabilities().canAdministrateServer();
        }

        return this.canAdministrate;
    }
}
