/*
 * Validates pushed commits against TeamForge and creates TeamForge commit objects for them. Both
 * paths first look up the repository's directory through the extended repository data provider,
 * and a missing directory is treated as a connection failure: TF_DOWN, or IGNORE_TF_DOWN when
 * allowPushWhenTfIsDown is set. Validation rejects a commit by throwing CommitValidationException.
 * Creation sends each commit spec to TeamForge, queues what is left when the connection fails,
 * retries rejected commits once with the integration user, and flushes the queue through the
 * flusher, which calls back into createCommit. Created commits are added to the refs-update cache
 * and removed from the validation cache.
 */
package com.galroto.gerrit.commit_object;

import com.galroto.gerrit.annotations.TeamForgeAllowPushIfConnectionIsDown;
import com.galroto.gerrit.annotations.TeamForgeExternalSystemId;
import com.galroto.gerrit.annotations.TeamForgeIntegrationUser;
import com.galroto.gerrit.annotations.TeamForgeJumboPushThreshold;
import com.galroto.gerrit.meta.TeamForgeRepoMetaData;
import com.galroto.gerrit.providers.TeamForgeExtendedRepositoryDataProvider;
import com.galroto.gerrit.teamforge.ExceptionWrapper;
import com.galroto.gerrit.teamforge.PrivateApi;
import com.galroto.gerrit.teamforge.Response;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.PeekingIterator;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.git.validators.CommitValidationException;
import com.google.gerrit.server.git.validators.CommitValidationMessage;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class TeamForgeCommitObjectHandler implements TeamForgeCommitObjectsQueueFlusher.CommitCreator {
  /**
   * Banner placed around the messages below; String.format turns each %n into the platform line
   * separator.
   */
  private static final String NEW_LINE_WITH_DOTS =
          "%n" +
          "******************************************************************************" +
          "%n";

  /**
   * Formatted with the commit id and the rejection reason or exception message, then logged and
   * thrown as an error message.
   */
  private static final String VALIDATION_FAILURE_MSG =
          NEW_LINE_WITH_DOTS +
          "TeamForge commit validation failed for commit: %s" +
          "%nwith message: %s" +
          NEW_LINE_WITH_DOTS;

  private static final String REJECTED_BY_TEAM_FORGE = "Rejected by TeamForge";

  private static final String VALIDATION_TF_DOWN =
          NEW_LINE_WITH_DOTS +
          "TeamForge connection is down. Commit: %s" +
          "%ncannot be validated." +
          NEW_LINE_WITH_DOTS;

  private static final String VALIDATION_IGNORE_TF_DOWN =
          NEW_LINE_WITH_DOTS +
          "TeamForge connection is down. Commit: %s" +
          "%nwill not be validated by TeamForge" +
          NEW_LINE_WITH_DOTS;

  /**
   * VALID means success; NOT_VALID means TeamForge rejected the commit; TF_DOWN means the
   * connection failed and pushing is not allowed; IGNORE_TF_DOWN means it failed but pushing is
   * allowed anyway.
   */
  public enum OperationResult {VALID, NOT_VALID, TF_DOWN, IGNORE_TF_DOWN}

  public static class OperationResponse {
    public final List<CommitValidationMessage> messages;
    public final OperationResult result;

    OperationResponse(OperationResult result, List<CommitValidationMessage> messages) {
      this.result = result;
      this.messages = messages;
    }
  }

  public static class ValidationCommitSpecification {
    public final PrivateApi.CommitSpecification tfCommit;
    public final GerritCommitInfo pushInfo;
    public final Project project;

    ValidationCommitSpecification(PrivateApi.CommitSpecification tfCommit, GerritCommitInfo pushInfo, Project project) {
      this.tfCommit = tfCommit;
      this.pushInfo = pushInfo;
      this.project = project;
    }
  }

  /**
   * Unit of work that createCommit accepts and that is put into the commits queue when TeamForge
   * cannot be reached.
   */
  public static class UpdateCommitSpecification implements Serializable {
    private static final long serialVersionUID = 3207665205647819640L;

    public final ArrayList<PrivateApi.CommitSpecification> tfCommits;
    public final String project;
    /**
     * When true, a commit that TeamForge rejects is sent once more with the integration user as
     * author.
     */
    public final boolean retryWithIntegrationUser;

    public UpdateCommitSpecification(ArrayList<PrivateApi.CommitSpecification> tfCommits,
                                     String project,
                                     boolean retryWithIntegrationUser) {
      this.tfCommits = tfCommits;
      this.project = project;
      this.retryWithIntegrationUser = retryWithIntegrationUser;
    }
  }

  private static final Logger LOG = LoggerFactory.getLogger(TeamForgeCommitObjectHandler.class);
  
  /**
   * Any result in this set makes getRepositoryDataForValidation throw, so validation never goes on
   * without repository data unless pushes are allowed.
   */
  private static final Set<OperationResult> validationFailure = EnumSet.of(OperationResult.NOT_VALID,
          OperationResult.TF_DOWN);
  
  /**
   * Only these results get the jumbo-push warning appended in handleValidationResult.
   */
  private static final Set<OperationResult> validationSuccess = EnumSet.of(OperationResult.VALID,
          OperationResult.IGNORE_TF_DOWN);

  /**
   * Message provider used during commit creation. Both methods return the same text, so
   * allowPushWhenTfIsDown changes only the result code here, not the message.
   */
  private static final MessageProviderWhenTfConnectionIsDown commitCreationRepoMessages =
          new MessageProviderWhenTfConnectionIsDown() {
            @Override
            public String getMessageForTfDownWhenAllowPushIsTrue() {
              return getMessageForTfConnectionDown();
            }

            @Override
            public String getMessageForTfConnectionDown() {
              return "TeamForge connection is down. Commit object(s) will be created when connection is up.";
            }
          };

  /**
   * Caches and the queue are reached through providers and resolved with get() on each use.
   */
  private final Provider<GerritRepoRefsUpdateCache> updatesRepoCache;
  private final Provider<GerritRepoValidateCache> validationsRepoCache;
  private final PrivateApi privateApi;
  private final Provider<TeamForgeCommitObjectsCachedQueue> commitsQueue;
  private final TeamForgeCommitObjectsQueueFlusher queueFlusher;
  private final TeamForgeExtendedRepositoryDataProvider provider;
  private final Boolean allowPushWhenTfIsDown;
  private final Integer jumboPushThreshold;
  private final String integrationUser;
  private final String externalSystemId;

  @Inject
  TeamForgeCommitObjectHandler(PrivateApi privateApi,
                               Provider<GerritRepoRefsUpdateCache> updatesRepoCache,
                               Provider<GerritRepoValidateCache> validationsRepoCache,
                               Provider<TeamForgeCommitObjectsCachedQueue> commitsQueue,
                               TeamForgeCommitObjectsQueueFlusher queueFlusher,
                               TeamForgeExtendedRepositoryDataProvider provider,
                               @TeamForgeAllowPushIfConnectionIsDown Boolean allowPushWhenTfIsDown,
                               @TeamForgeJumboPushThreshold Integer jumboPushThreshold,
                               @TeamForgeExternalSystemId String externalSystemId,
                               @TeamForgeIntegrationUser String integrationUser) {
    this.privateApi = privateApi;
    this.updatesRepoCache = updatesRepoCache;
    this.validationsRepoCache = validationsRepoCache;
    this.commitsQueue = commitsQueue;
    this.queueFlusher = queueFlusher;
    this.provider = provider;
    this.allowPushWhenTfIsDown = allowPushWhenTfIsDown;
    this.jumboPushThreshold = jumboPushThreshold;
    this.externalSystemId = externalSystemId;
    this.integrationUser = integrationUser;
  }

  /**
   * Fails with CommitValidationException when repository data is missing and pushing is not
   * allowed, when TeamForge rejects the commit, or when the call fails for a reason other than a
   * connection error. With pushes allowed, a missing directory returns IGNORE_TF_DOWN without
   * calling TeamForge. Either success result gets the jumbo-push warning when the push was flagged
   * as jumbo.
   */
  public OperationResponse validateCommit(final ValidationCommitSpecification commitSpec)
          throws CommitValidationException {
    RepoDataWithOperationResponse response = getRepositoryDataForValidation(commitSpec.project, commitSpec.tfCommit.commitId);
    if (!OperationResult.VALID.equals(response.operationResponse.result)) {
      if (OperationResult.IGNORE_TF_DOWN.equals(response.operationResponse.result)) {
        return handleValidationResult(commitSpec, response.operationResponse);
      }
      return response.operationResponse;
    }
    // The directory is present here because getRepositoryData sets it only alongside VALID.
    PrivateApi.CommitSpecification tfCommit = updateCommitSpecWithRepoData(commitSpec.tfCommit, response.repoDirectory.get());
    Response<String> tfResponse = privateApi.isValidCommit(tfCommit);
    OperationResponse validationResponse = handleValidationError(commitSpec, tfResponse);
    validationResponse = handleValidationResult(commitSpec, validationResponse);
    return validationResponse;
  }

  @Override
  public OperationResponse createCommit(final UpdateCommitSpecification commitSpec) {
    RepoDataWithOperationResponse response = getRepositoryData(new Project(Project.NameKey.parse(commitSpec.project)),
            commitCreationRepoMessages);
    // Whichever results the flusher's ADD_TO_QUEUE set holds cause the whole spec to be queued
    // unchanged for a later flush.
    if (TeamForgeCommitObjectsQueueFlusher.ADD_TO_QUEUE.contains(response.operationResponse.result)) {
      commitsQueue.get().addToCache(commitSpec);
      return response.operationResponse;
    }
    if (!OperationResult.VALID.equals(response.operationResponse.result)) {
      // commit object specifications are not queued in this case and are lost
      return response.operationResponse;
    }

    boolean tfIsDown = false;
    int noOfCommitsFailed = 0;
    // Lists.reverse gives a reversed view, so the commits are sent from the last list entry to the
    // first.
    List<PrivateApi.CommitSpecification> reversed = Lists.reverse(commitSpec.tfCommits);
    PeekingIterator<PrivateApi.CommitSpecification> commitsIt = Iterators.peekingIterator(reversed.iterator());
    while (commitsIt.hasNext()) {
      // peek rather than next keeps the current commit in the iterator, so a failure that queues
      // the rest also queues this commit. For example, with [A, B, C] the commits are sent as C,
      // B, A; if B hits a queueable failure, the iterator drains [B, A], which is reversed back to
      // [A, B] and queued.
      PrivateApi.CommitSpecification tfCommit = commitsIt.peek();
      PrivateApi.CommitSpecification repoTfCommit = updateCommitSpecWithRepoData(tfCommit, response.repoDirectory.get());
      Response<String> tfResponse = privateApi.createCommit(repoTfCommit);
      OperationResult result = handleCreationResult(tfResponse, tfCommit.commitId);
      if (OperationResult.VALID.equals(result)) {
        updateCaches(commitSpec.project, tfCommit);
      } else if (TeamForgeCommitObjectsQueueFlusher.ADD_TO_QUEUE.contains(result)) {
        // The new spec keeps the project and the retry flag of the original.
        UpdateCommitSpecification newCommitSpec = appendWithNewCommitsList(commitSpec,
                Lists.newArrayList(Lists.reverse(Lists.newArrayList(commitsIt))));
        commitsQueue.get().addToCache(newCommitSpec);
        tfIsDown = true;
        break;
      } else if (OperationResult.NOT_VALID.equals(result)) {
        // The retry runs createCommit recursively on a one-commit spec whose author is the
        // integration user. In that call shouldRetryWithIntegrationUser is false, so there is only
        // one retry level. The recursive call does its own repository lookup, queueing and flush,
        // so only a NOT_VALID retry counts as a failure here.
        if (shouldRetryWithIntegrationUser(commitSpec, repoTfCommit)) {
          PrivateApi.CommitSpecification.Builder builder = new PrivateApi.CommitSpecification.Builder(repoTfCommit);
          builder.setAuthor(integrationUser);
          UpdateCommitSpecification newCommitSpec =
                  appendWithNewCommitsList(commitSpec, Lists.newArrayList(builder.build()));
          OperationResponse retryResponse = createCommit(newCommitSpec);
          if (OperationResult.NOT_VALID.equals(retryResponse.result)) { ++noOfCommitsFailed; }
        } else {
          ++noOfCommitsFailed;
        }
      }
      // Advance only after the commit has been handled, because the loop reads each commit with
      // peek.
      commitsIt.next();
    }
    // Flush only when this run saw no connection failure; the flusher receives this handler as its
    // CommitCreator.
    if (!tfIsDown) {
      flushQueue();
    }
    if (noOfCommitsFailed > 0) {
      String message = String.format("TeamForge commit creation failed for %d number of commits", noOfCommitsFailed);
      LOG.debug(message);
      return new OperationResponse(OperationResult.NOT_VALID, wrapMessage(message, true));
    }
    return new OperationResponse(OperationResult.VALID, Lists.<CommitValidationMessage>newLinkedList());
  }

  public void flushQueue() {
    queueFlusher.flush(commitsQueue.get(), this);
  }

  /**
   * Records the commit as created for the project and drops any cached validation entry for it.
   */
  private void updateCaches(String projectName, PrivateApi.CommitSpecification tfCommit) {
    updatesRepoCache.get().add(projectName, tfCommit.commitId);
    validationsRepoCache.get().invalidate(projectName, tfCommit.commitId);
  }

  private UpdateCommitSpecification appendWithNewCommitsList(UpdateCommitSpecification commitSpec,
                                                             ArrayList<PrivateApi.CommitSpecification> tfCommits) {
    return new UpdateCommitSpecification(tfCommits, commitSpec.project, commitSpec.retryWithIntegrationUser);
  }

  /**
   * The author check stops a rejected commit that already uses the integration user from being
   * retried again.
   */
  private boolean shouldRetryWithIntegrationUser(UpdateCommitSpecification commitSpec,
                                                 PrivateApi.CommitSpecification tfCommit) {
    return commitSpec.retryWithIntegrationUser && !integrationUser.equals(tfCommit.author);
  }

  /**
   * Builds a copy with the external system id and the repository directory added. Callers keep the
   * original spec for caching and queueing.
   */
  private PrivateApi.CommitSpecification updateCommitSpecWithRepoData(PrivateApi.CommitSpecification commitSpec,
                                                                      String repoDirectory) {
    PrivateApi.CommitSpecification.Builder tfBuilder =
            new PrivateApi.CommitSpecification.Builder(commitSpec).setSystemId(externalSystemId)
                    .setScmDirectory(repoDirectory);
    return tfBuilder.build();
  }

  /**
   * Because validationFailure results are thrown here, the caller gets back only VALID or
   * IGNORE_TF_DOWN. The message provider puts the commit id into the warning.
   */
  private RepoDataWithOperationResponse getRepositoryDataForValidation(Project project, final String commitId)
          throws CommitValidationException {
    MessageProviderWhenTfConnectionIsDown messageProvider = new MessageProviderWhenTfConnectionIsDown() {
      @Override
      public String getMessageForTfDownWhenAllowPushIsTrue() {
        return String.format(VALIDATION_IGNORE_TF_DOWN, commitId);
      }

      @Override
      public String getMessageForTfConnectionDown() {
        return String.format(VALIDATION_TF_DOWN, commitId);
      }
    };
    RepoDataWithOperationResponse result = getRepositoryData(project, messageProvider);
    if (validationFailure.contains(result.operationResponse.result)) {
      throw new CommitValidationException(REJECTED_BY_TEAM_FORGE,
              result.operationResponse.messages);
    }
    return result;
  }

  /**
   * Succeeds only when metadata exists and its directory is non-null and non-empty. Every other
   * case, including absent metadata, is reported as a connection failure. The message and result
   * are chosen by allowPushWhenTfIsDown.
   */
  private RepoDataWithOperationResponse getRepositoryData(Project project,
                                                          MessageProviderWhenTfConnectionIsDown messageProvider) {
    Optional<TeamForgeRepoMetaData> repoMetaData = provider.get(project.getName());
    List<CommitValidationMessage> messages = Lists.newLinkedList();
    if (repoMetaData.isPresent() && !Strings.isNullOrEmpty(repoMetaData.get().getDirectory())) {
      return new RepoDataWithOperationResponse(Optional.of(repoMetaData.get().getDirectory()),
              new OperationResponse(OperationResult.VALID, messages));
    }
    String error = String.format("Getting repository %s data failed", project.getName());
    LOG.debug(error);

    String warning = allowPushWhenTfIsDown
            ? messageProvider.getMessageForTfDownWhenAllowPushIsTrue()
            : messageProvider.getMessageForTfConnectionDown();
    LOG.debug(warning);
    messages.addAll(wrapMessage(warning, false));
    OperationResult result = allowPushWhenTfIsDown
            ? OperationResult.IGNORE_TF_DOWN
            : OperationResult.TF_DOWN; 
    return new RepoDataWithOperationResponse(Optional.<String>absent(),
            new OperationResponse(result, messages));
  }

  /**
   * The messages are copied into a LinkedList before appending, because wrapMessage returns a
   * fixed-size list.
   */
  private OperationResponse handleValidationResult(final ValidationCommitSpecification commitSpec,
                                                   OperationResponse response) {
    if (validationSuccess.contains(response.result) && commitSpec.pushInfo.jumboPush) {
      List<CommitValidationMessage> messages = Lists.newLinkedList(response.messages);
      messages.addAll(wrapMessage(GerritCommitInfo.getJumboPushWarningString(jumboPushThreshold), false));
      return new OperationResponse(response.result, messages);
    }
    return response;
  }

  /**
   * A payload without an exception is parsed by errorInResult. A rejection invalidates the
   * commit's validation-cache entry and throws. If an exception was returned, a connection error
   * with pushes allowed becomes IGNORE_TF_DOWN with a warning. Any other exception also
   * invalidates the cache entry and throws an error message that holds the exception text.
   */
  private OperationResponse handleValidationError(final ValidationCommitSpecification commitSpec,
                                                  Response<String> validationResult) throws CommitValidationException {
    if (!validationResult.exception().isPresent()) {
      Optional<String> errorInResult = errorInResult(validationResult.payload());
      if (errorInResult.isPresent()) {
        String error = String.format(VALIDATION_FAILURE_MSG, commitSpec.tfCommit.commitId, errorInResult.get());
        LOG.debug(error);
        validationsRepoCache.get().invalidate(commitSpec.project.getName(), commitSpec.tfCommit.commitId);
        throw wrapException(error);
      }
      return new OperationResponse(OperationResult.VALID, Lists.<CommitValidationMessage>newLinkedList());
    }
    String error = String.format(VALIDATION_FAILURE_MSG, commitSpec.tfCommit.commitId,
            validationResult.exception().get().get().getMessage());
    LOG.debug(error);
    if (validationResult.exception().get().isConnectionException() &&
            allowPushWhenTfIsDown) {
      String warning = String.format(VALIDATION_IGNORE_TF_DOWN, commitSpec.tfCommit.commitId);
      LOG.debug(warning);
      return new OperationResponse(OperationResult.IGNORE_TF_DOWN, wrapMessage(warning, false));
    }
    validationsRepoCache.get().invalidate(commitSpec.project.getName(), commitSpec.tfCommit.commitId);
    throw wrapException(error);
  }

  /**
   * Maps a creation response to a result: no exception gives VALID, a connection exception gives
   * IGNORE_TF_DOWN or TF_DOWN depending on allowPushWhenTfIsDown, and any other exception gives
   * NOT_VALID. The exception is logged with the failure message.
   */
  private OperationResult handleCreationResult(Response<String> response, final String revision) {
    if (!response.exception().isPresent()) {
      LOG.debug("TeamForge Commit Object was created {} with message {}", revision,
              response.payload().or("no message returned"));
      return OperationResult.VALID;
    }
    String error = String.format("Exception was thrown while TeamForge Commit Object %s creation attempt was " +
            "performed", revision);
    LOG.debug(error, response.exception().get().get());

    if (response.exception().get().isConnectionException()) {
      if (allowPushWhenTfIsDown) {
        return OperationResult.IGNORE_TF_DOWN;
      }
      return OperationResult.TF_DOWN;
    }
    return OperationResult.NOT_VALID;
  }

  /**
   * Expects the payload's first newline-separated token to be the status. Boolean.parseBoolean
   * accepts "true" in any case as a pass, and any other token counts as a rejection. The reason is
   * the rest of the payload, trimmed: "false\nbad author" yields "bad author". An absent or empty
   * payload, or one made only of newlines, is logged and returns absent, so the commit is treated
   * as valid.
   */
  private Optional<String> errorInResult(Optional<String> result) {
    if (result.isPresent() && !Strings.isNullOrEmpty(result.get())) {
      StringTokenizer validationResult = new StringTokenizer(result.get(), "\n");
      if (!validationResult.hasMoreTokens()) {
        LOG.error("Commit validation result format changed and it doesn't contain new line as separator anymore: {}",
                result.get());
        return Optional.absent();
      }
      String resultSatus = validationResult.nextToken();
      boolean resultBool = Boolean.parseBoolean(resultSatus);
      if (resultBool) {
        return Optional.absent();
      }
      String reason = result.get().substring(resultSatus.length()).trim();
      return Optional.of(reason);
    } else {
      LOG.error("Commit validation result is empty.");
    }
    return Optional.absent();
  }

  private CommitValidationException wrapException(String message) {
    return new CommitValidationException(REJECTED_BY_TEAM_FORGE, wrapMessage(message, true));
  }

  /**
   * Arrays.asList returns a fixed-size one-element list, which callers must copy before adding to
   * it.
   */
  private List<CommitValidationMessage> wrapMessage(String message, boolean isError) {
    return Arrays.asList(new CommitValidationMessage(message, isError));
  }

  /**
   * Pairs a lookup result with the directory, which is present only when the result is VALID.
   */
  private static class RepoDataWithOperationResponse {
    public final Optional<String> repoDirectory;
    public final OperationResponse operationResponse;

    RepoDataWithOperationResponse(Optional<String> repoDirectory, OperationResponse operationResponse) {
      this.repoDirectory = repoDirectory;
      this.operationResponse = operationResponse;
    }
  }

  /**
   * Supplies the warning text for a failed repository lookup; getRepositoryData calls one method
   * or the other depending on allowPushWhenTfIsDown.
   */
  private interface MessageProviderWhenTfConnectionIsDown {
    String getMessageForTfConnectionDown();

    String getMessageForTfDownWhenAllowPushIsTrue();
  }
}
