/*
 * Connects HistoryGuard to Gerrit's ref-operation validation: every received ref operation is
 * passed to validateForProtection. Its messages are returned unchanged, and a ValidationException
 * it throws propagates to Gerrit.
 */
package com.galroto.gerrit;

import com.galroto.gerrit.workers.HistoryGuard;
import com.google.gerrit.server.events.RefReceivedEvent;
import com.google.gerrit.server.git.validators.RefOperationValidationListener;
import com.google.gerrit.server.git.validators.ValidationMessage;
import com.google.gerrit.server.validators.ValidationException;
import com.google.inject.Inject;

import java.util.List;

public class HistoryProtectionValidationListener
        implements RefOperationValidationListener {

    private final HistoryGuard historyGuard;

    @Inject
    HistoryProtectionValidationListener(
            HistoryGuard historyGuard) {
        this.historyGuard = historyGuard;
    }

    @Override
    public List<ValidationMessage> onRefOperation(RefReceivedEvent refEvent)
    throws ValidationException {
        return this.historyGuard.validateForProtection(refEvent);
    }
}
