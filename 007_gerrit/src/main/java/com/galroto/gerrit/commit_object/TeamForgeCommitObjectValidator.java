/*
 * Validates commits that Gerrit receives against TeamForge before they are accepted.
 * validateCommitObject collects push details through the descriptor and returns an empty message
 * list when skipValidation matches. Otherwise it builds a commit specification with getCommitSpec,
 * passes it to the handler together with the push details and the project, and returns the
 * handler's messages. After that, the SHA-1 of each commit in the push is recorded in the
 * repository validation cache under the project name.
 */
package com.galroto.gerrit.commit_object;

import com.galroto.gerrit.XmlUtil;
import com.galroto.gerrit.annotations.TeamForgeIntegrationUser;
import com.galroto.gerrit.predicates.IsAllProject;
import com.galroto.gerrit.predicates.IsAllUsers;
import com.galroto.gerrit.predicates.IsMetaRef;
import com.galroto.gerrit.predicates.IsParentProject;
import com.galroto.gerrit.predicates.IsTeamForgeManagedProject;
import com.galroto.gerrit.teamforge.PrivateApi;
import com.galroto.gerrit.transformers.CommitToSha1Transformer;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.gerrit.server.events.CommitReceivedEvent;
import com.google.gerrit.server.git.validators.CommitValidationException;
import com.google.gerrit.server.git.validators.CommitValidationMessage;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.util.List;

import org.eclipse.jgit.revwalk.RevCommit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class TeamForgeCommitObjectValidator {
    private static final Logger LOG = LoggerFactory.getLogger(
            TeamForgeCommitObjectValidator.class);
    /**
     * Shared converter from a RevCommit to its SHA-1 string, used when the commits of a push are
     * written to the validation cache.
     */
    private static final Function<RevCommit, String> COMMIT_TO_SHA1_TRANSFORMER = new CommitToSha1Transformer();
    private final GerritCommitDescriptor descriptor;
    private final String integrationUser;
    /**
     * The cache is reached through a Provider, so get() fetches the instance each time commits are
     * recorded rather than once at construction.
     */
    private final Provider<GerritRepoValidateCache> validationsRepoCache;
    private final TeamForgeCommitObjectHandler validationHandler;
    private final IsParentProject isParent;
    private final IsAllProject isAllProjects;
    private final IsAllUsers isAllUsers;
    private final IsTeamForgeManagedProject isTfProjects;
    private final IsMetaRef isMetaRef;

    @Inject
    TeamForgeCommitObjectValidator(
            GerritCommitDescriptor descriptor,
            @TeamForgeIntegrationUser String integrationUser,
            Provider<GerritRepoValidateCache> validationsRepoCache,
            TeamForgeCommitObjectHandler validationHandler,
            IsParentProject isParent, IsAllProject isAllProjects, IsAllUsers isAllUsers,
            IsTeamForgeManagedProject isTfProjects, IsMetaRef isMetaRef) {
        this.descriptor = descriptor;
        this.integrationUser = integrationUser;
        this.validationsRepoCache = validationsRepoCache;
        this.validationHandler = validationHandler;
        this.isParent = isParent;
        this.isAllProjects = isAllProjects;
        this.isAllUsers = isAllUsers;
        this.isTfProjects = isTfProjects;
        this.isMetaRef = isMetaRef;
    }

    public List<CommitValidationMessage> validateCommitObject(CommitReceivedEvent commitEvent)
            throws CommitValidationException {
        // Starts empty so that a skipped push yields no validation messages.
        List<CommitValidationMessage> result = Lists.newArrayList();
        GerritCommitInfo pushInfo = descriptor.getCommitInfo(commitEvent);
        if (skipValidation(pushInfo, commitEvent)) {
            return result;
        }

        LOG.debug("Validation request project: {}, ref: {}, oldRev: {}, newRev: {}, currentCommit: {}", new Object[] { commitEvent.project.getName(),
             commitEvent.refName, commitEvent.command.getOldId().getName(),
             commitEvent.command.getNewId().getName(), commitEvent.commit.getName() });
        LOG.debug("Jumbo push detected: {}", pushInfo.jumboPush);            
        PrivateApi.CommitSpecification commitSpec = getCommitSpec(commitEvent);
        TeamForgeCommitObjectHandler.ValidationCommitSpecification tfCommitSpec = new TeamForgeCommitObjectHandler.ValidationCommitSpecification(commitSpec, pushInfo, commitEvent.project);
        TeamForgeCommitObjectHandler.OperationResponse response = this.validationHandler.validateCommit(tfCommitSpec);
        // The handler's messages replace the empty list and are returned unchanged.
        result = response.messages;

        // Commits are recorded only after the handler has returned a response, and nothing is
        // cached when pushInfo.commits is null. Lists.transform gives a view over a LinkedList
        // copy of the push commits that maps each commit to its SHA-1 as it is read.
        if (null != pushInfo.commits) {
            this.validationsRepoCache.get().addAll(
                commitEvent.project.getName(),
                Lists.transform(Lists.newLinkedList(pushInfo.commits), COMMIT_TO_SHA1_TRANSFORMER));
            LOG.debug("Following no of commits {} was added to validations cache", pushInfo.commits.size());
        }
        return result;
    }

    /**
     * Any single condition skips validation: the descriptor's skip flag, a meta ref, or a project
     * matched by isParent, isTfProjects, isAllProjects or isAllUsers. The checks short-circuit in
     * this order, so no later predicate is evaluated once one has matched.
     */
    private boolean skipValidation(GerritCommitInfo pushInfo, CommitReceivedEvent commitEvent) {
        return pushInfo.skipValidation 
            || isMetaRef.apply(commitEvent.refName) 
            || isParent.apply(commitEvent.project.getNameKey())
            || isTfProjects.apply(commitEvent.project.getNameKey()) 
            || isAllProjects.apply(commitEvent.project.getNameKey())
            || isAllUsers.apply(commitEvent.project.getNameKey());
    }

    private PrivateApi.CommitSpecification getCommitSpec(CommitReceivedEvent commitEvent) {
        PrivateApi.CommitSpecification.Builder builder = new PrivateApi.CommitSpecification.Builder();
        // The full commit message is XML-escaped before it goes into the specification.
        builder.setComment(XmlUtil.escape(commitEvent.commit.getFullMessage()));
        // GerritCommitInfo.selectPushUser chooses the recorded author from the command's ref name,
        // the configured integration user and the pushing user's name.
        builder.setAuthor(GerritCommitInfo.selectPushUser(commitEvent.command.getRefName(), integrationUser, commitEvent.user.getUserName()));
        // The commit id is the hex SHA-1 that getName() returns.
        builder.setCommitId(commitEvent.commit.getName());

        return builder.build();
    }

}
