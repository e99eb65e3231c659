/*
 * Gerrit commit-validation hook that passes each received commit to TeamForgeCommitObjectValidator
 * and returns its messages, asking Gerrit to validate every commit of a push rather than only new
 * ones.
 */
package com.galroto.gerrit.commit_object;

import com.google.gerrit.server.events.CommitReceivedEvent;
import com.google.gerrit.server.git.validators.CommitValidationException;
import com.google.gerrit.server.git.validators.CommitValidationListener;
import com.google.gerrit.server.git.validators.CommitValidationMessage;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

public class CommitObjectValidationListener implements CommitValidationListener {

    private final TeamForgeCommitObjectValidator commitObjectValidator;

    @Inject
    CommitObjectValidationListener(TeamForgeCommitObjectValidator commitObjectValidatorParam) {
        commitObjectValidator = commitObjectValidatorParam;
    }

    /**
     * A CommitValidationException from the validator propagates unchanged; the messages are copied
     * into a new ArrayList, so the caller always gets a fresh list.
     */
    public List<CommitValidationMessage> onCommitReceived(CommitReceivedEvent receiveEvent)
        throws CommitValidationException {
        List<CommitValidationMessage> msgs = new ArrayList<>();
        msgs.addAll(commitObjectValidator.validateCommitObject(receiveEvent));
        return msgs;
    }

    /**
     * @return always true, all commits are to be validated
     */
    public boolean shouldValidateAllCommits() {
        return true;
    }
}
