/*
 * Validates each ref operation received by the slave and rejects it with a ValidationException
 * unless the pushing user's name is "gerrit" or the user's effective groups include at least one
 * group from SlaveReceivePackGroupsProvider. Accepted operations produce no validation messages.
 */
package com.galroto.gerrit.replication.slave;

import com.google.gerrit.reviewdb.client.AccountGroup;
import com.google.gerrit.server.IdentifiedUser;
import com.google.gerrit.server.events.RefReceivedEvent;
import com.google.gerrit.server.git.validators.RefOperationValidationListener;
import com.google.gerrit.server.git.validators.ValidationMessage;
import com.google.gerrit.server.validators.ValidationException;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Blocks pushes to the slave unless they come from the "gerrit" user or from a member of one of the
 * configured receive groups.
 */
@Singleton
class ReplicationSlavePushBlocker implements RefOperationValidationListener {

    private final SlaveReceivePackGroupsProvider receiveGroupsProvider;

    @Inject
    ReplicationSlavePushBlocker(SlaveReceivePackGroupsProvider receiveGroupsProvider) {
        this.receiveGroupsProvider = receiveGroupsProvider;
    }

    @Override
    public List<ValidationMessage> onRefOperation(RefReceivedEvent refEvent) throws ValidationException {
        // The name check comes first, so the gerrit user passes without the receive groups being
        // fetched.
        if (!"gerrit".equals(refEvent.user.getUserName()) && !userIsAllowedToPush(refEvent.user)) {
            throw new ValidationException("Push operation to replication slave is prohibited.");
        }
        return Collections.emptyList();
    }

    private boolean userIsAllowedToPush(IdentifiedUser user) {
        Set<AccountGroup.UUID> receiveGroups = receiveGroupsProvider.get();
        // An empty group set blocks everyone except the gerrit user, and the isEmpty test skips
        // the membership lookup in that case.
        return !receiveGroups.isEmpty() && user.getEffectiveGroups().containsAnyOf(receiveGroups);
    }
}
