/*
 * Protects branch history by keeping a ref to a commit that a push would otherwise drop from a
 * branch. After a ref update, protect checks that protection is on for the project and classifies
 * the change. For a non-fast-forward update or a delete of an existing ordinary branch, it points
 * a new ref under refs/rewrite/ or refs/delete/ at the old commit, then audits, posts an event and
 * emails. Before a push is applied, validateForProtection rejects changes to those backup refs,
 * letting only a server administrator delete one, which is then audited, posted and emailed as a
 * permanent delete. OperationSpecification carries the repository, the old commit and the built
 * event, and OperationDefinition supplies each operation's prefix, audit name and email action.
 */
package com.galroto.gerrit.workers;

import com.galroto.gerrit.HistoryGuardEmailSender;
import com.galroto.gerrit.annotations.ForceHistoryProtection;
import com.galroto.gerrit.converters.UsernameToIdentifiedUserConverter;
import com.galroto.gerrit.events.HistoryProtectionAuditEvent;
import com.galroto.gerrit.events.HistoryProtectionEvent;
import com.galroto.gerrit.providers.GitRepositoryProvider;
import com.galroto.gerrit.providers.RefUpdateToOperationTypeConverter;
import com.galroto.gerrit.providers.RefsMetaProvider;
import com.galroto.gerrit.template.hp.HistoryGuardEmailData;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.ListMultimap;
import com.google.gerrit.audit.AuditEvent;
import com.google.gerrit.audit.AuditService;
import com.google.gerrit.common.EventDispatcher;
import com.google.gerrit.common.errors.EmailException;
import com.google.gerrit.extensions.registration.DynamicItem;
import com.google.gerrit.reviewdb.client.Branch;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.IdentifiedUser;
import com.google.gerrit.server.data.AccountAttribute;
import com.google.gerrit.server.data.RefUpdateAttribute;
import com.google.gerrit.server.events.RefReceivedEvent;
import com.google.gerrit.server.events.RefUpdatedEvent;
import com.google.gerrit.server.git.validators.ValidationMessage;
import com.google.gerrit.server.util.MagicBranch;
import com.google.gerrit.server.validators.ValidationException;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.transport.ReceiveCommand.Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HistoryGuard implements branch history protection
 */
@Singleton
public class HistoryGuard {

  private static final Logger LOG = LoggerFactory.getLogger(HistoryGuard.class);

  /**
   * These are the prefixes under which backups are written, and isBackupRef relies on them too, so
   * changing one moves both where backups go and which refs the validator guards.
   */
  public static final String R_REWRITE = "refs/rewrite/";
  public static final String R_DELETED = "refs/delete/";
  public static final String TIMESTAMP_FORMAT = "yyyyMMddHHmmss";

  private static final String REJECTED_BY_HP = "Rejected by History Protection plugin";

  /**
   * Only these two command types can drop commits from a branch; creations and fast-forward
   * updates are passed over by isHistoryProtected.
   */
  private static final Set<Type> protectedEventTypes = EnumSet.of(Type.UPDATE_NONFASTFORWARD, Type.DELETE);

  private static final Pattern BRANCH_NAME_PREFIX_PATTERN =
      Pattern.compile(Constants.R_HEADS);

  private static final String SEPARATOR = "-";

  /**
   * Based on the timestamp, user name and branch name and rev generates concated string.
   *
   * @param timestamp timestam, one of the building blocks
   * @param newRev    new revision sha, can be ZeroId if branch doesn't exist
   * @param userName  username
   * @param branchName branch name
   * @return timestamp-branchName-newRev-userName string
   */
  public static String getNewBranchNameSuffix(String timestamp, String newRev,
                                              String userName, String branchName) {
    // Example: timestamp TS, branch "feature", newRev "abc" and user "u" give "TS-feature-abc-u".
    // With a null or empty newRev, or the zero object id, the revision is left out and the result
    // is "TS-feature--u", which still has three separators.
    StringBuilder sufix = new StringBuilder(timestamp);
    sufix.append(SEPARATOR).append(branchName).append(SEPARATOR);
    if (!Strings.isNullOrEmpty(newRev) && !ObjectId.zeroId().getName().equals(newRev)) {
      sufix.append(newRev);
    }
    sufix.append(SEPARATOR).append(userName);
    return sufix.toString();
  }


  /**
   * The match is by prefix only, so any ref beneath refs/delete/ or refs/rewrite/ counts as a
   * backup, whatever created it.
   */
  public static boolean isBackupRef(String refName) {
    return refName.startsWith(R_DELETED) || refName.startsWith(R_REWRITE);
  }

  /**
   * When true, isProtectionEnabled skips the per-project setting and protects every project.
   */
  private final boolean forceProtection;
  private final Provider<Date> dateProvider;
  private final DynamicItem<EventDispatcher> eventDispatcher;
  private final GitRepositoryProvider repoProvider;
  private final RefsMetaProvider refsMetaProvider;
  private final Provider<HistoryGuardEmailSender> historyGuardEmailSenderProvider;
  private final AuditService auditService;
  private final UsernameToIdentifiedUserConverter toIdentifiedUser;
  private final RefUpdateToOperationTypeConverter toOperationType;

  @Inject
  HistoryGuard(@ForceHistoryProtection Boolean forceProtection,
               Provider<Date> dateProvider,
               DynamicItem<EventDispatcher> eventDispatcher,
               GitRepositoryProvider repoProvider,
               RefsMetaProvider refsMetaProvider,
               Provider<HistoryGuardEmailSender> historyGuardEmailSenderProvider,
               AuditService auditService,
               UsernameToIdentifiedUserConverter toIdentifiedUser,
               RefUpdateToOperationTypeConverter toOperationType) {
    this.forceProtection = forceProtection;
    this.dateProvider = dateProvider;
    this.repoProvider = repoProvider;
    this.refsMetaProvider = refsMetaProvider;
    this.historyGuardEmailSenderProvider = historyGuardEmailSenderProvider;
    this.auditService = auditService;
    this.eventDispatcher = eventDispatcher;
    this.toIdentifiedUser = toIdentifiedUser;
    this.toOperationType = toOperationType;
  }

  /**
   * Performs history protection on the event if protection is enabled
   * on the project. Only protects events according to protection rules: event types
   * UPDATE_NONFASTFORWARD and DELETE.
   *
   * @param event the ref updated event
   */
  public void protect(RefUpdatedEvent event) {
    // This check comes first, so projects without protection need no repository access or commit
    // parsing.
    if (!isProtectionEnabled(event.refUpdate.get().project)) {
      return;
    }

    Project.NameKey project = Project.NameKey.parse(event.refUpdate.get().project);
    Optional<Repository> repo = repoProvider.getRepository(project);

    if (!repo.isPresent()) {
      LOG.error("Repository {}, doesn't exist", event.refUpdate.get().project);
      return;
    }

    // If the converter cannot classify the update, it is treated as a non-fast-forward rewrite,
    // which leans toward making a backup.
    Type command = toOperationType.apply(repo.get(), event.refUpdate.get()).
        or(Type.UPDATE_NONFASTFORWARD);

    // This skips creations (old revision equal to the zero id), fast-forwards, magic branches and
    // backup refs themselves, so a backup ref is not backed up again.
    if (!isHistoryProtected(command, event.refUpdate.get().refName, event.refUpdate.get().oldRev)) {
      return;
    }

    // The old commit must still be readable in the repository, because the backup ref is pointed
    // at this parsed commit.
    Optional<RevCommit> oldRev = parseCommit(repo.get(), event.refUpdate.get().oldRev);
    if (!oldRev.isPresent()) {
      LOG.error("Backup not possible: commit {}, parse failed", event.refUpdate.get().oldRev);
      return;
    }

    // The submitter's username is resolved to a user whose name goes into the backup ref name and
    // who is the sender of the email.
    IdentifiedUser user = toIdentifiedUser.apply(event.submitter.get().username);
    String projectName = project.get();
    // Only the two protected types get past isHistoryProtected, so exactly one of these branches
    // runs.
    if (Type.UPDATE_NONFASTFORWARD.equals(command)) {
      backupCurrentHead(event, repo.get(), oldRev.get(), projectName, user);
    } else if (Type.DELETE.equals(command)) {
      backupDeletedBranch(event, repo.get(), oldRev.get(), projectName, user);
    }
  }

  /**
   * Validates event for history protection. Throws the <code>ValidationException</code>
   * if the event targets a backup ref, unless it is a DELETE done by a server administrator.
   * Such deletions of backup refs are permanent; they are audited, and an event and an
   * email are sent.
   *
   * @param refEvent the ref received event
   * @return list of validation messages, empty if there no errors
   * @throws ValidationException
   */
  public List<ValidationMessage> validateForProtection(RefReceivedEvent refEvent)
      throws ValidationException {
    // The list stays empty; a rejection is reported only by the exception thrown from validEvent.
    List<ValidationMessage> messages = Lists.newLinkedList();
    validEvent(refEvent);
    return messages;
  }


  void backupCurrentHead(RefUpdatedEvent event, Repository repo, RevCommit oldRev,
                         String projectName, IdentifiedUser user) {
    // The event's newRev is carried into the backup ref name and into the audit's newSHA1.
    backup(new OperationSpecification(repo, event.refUpdate.get().refName,
        OperationDefinition.REWRITE, oldRev, event.refUpdate.get().newRev, projectName, user));
  }

  void backupDeletedBranch(RefUpdatedEvent event, Repository repo, RevCommit oldRev,
                           String projectName, IdentifiedUser user) {
    backup(new OperationSpecification(repo, event.refUpdate.get().refName,
        OperationDefinition.DELETE, oldRev, event.refUpdate.get().newRev, projectName, user));
  }

  void backup(OperationSpecification spec) {
    // The audit runs before the ref write, so an audit record exists even when creating the backup
    // ref fails.
    audit(spec);
    try {
      RefUpdate newRef = spec.repo.updateRef(spec.event.hpRef);
      newRef.setNewObjectId(spec.oldRev);

      // forceUpdate writes the ref without a fast-forward check. NO_CHANGE is accepted for a ref
      // that already points at the old commit, and any other result becomes an IOException so it
      // is logged like a write failure.
      RefUpdate.Result update = newRef.forceUpdate();
      if (!EnumSet.of(RefUpdate.Result.NEW, RefUpdate.Result.FORCED, RefUpdate.Result.FAST_FORWARD,
          RefUpdate.Result.NO_CHANGE).contains(update)) {
        throw new IOException("Backup ref update returned " + update);
      }
      // The event is posted only when forceUpdate succeeds; a failed Result or an IOException skips it.
      eventDispatcher.get().postEvent(new Branch.NameKey(new Project.NameKey(spec.event.project),
          spec.event.hpRef), spec.event);
      LOG.debug("History protection performed for {} with result {}", spec.event.hpRef, update);
    } catch (IOException e) {
      LOG.error("Cannot create backup branch: " + spec.event.hpRef, e);
    } finally {
      // Because this is in finally, the email goes out whether or not the backup ref was written;
      // the branch is named without its refs/heads/ prefix.
      sendEmail(new HistoryGuardEmailData.Builder().
          from(spec.event.user).
          projectName(spec.event.project).
          userName(spec.event.username).
          branchName(getRefName(spec.event.ref)).
          oldRev(spec.event.hpSha1).
          newRev(spec.event.newSha1).
          action(spec.backupRefSpec.action).
          build());
    }
  }

  void validEvent(RefReceivedEvent refEvent) throws ValidationException {
    // Only commands that touch backup refs are examined; every other ref passes this check
    // untouched.
    if (HistoryGuard.isBackupRef(refEvent.command.getRefName())) {
      IdentifiedUser user = refEvent.user;
      // Any non-delete command, or a delete by a user without the server administration
      // capability, falls to the rejection below.
      if (refEvent.command.getType() == Type.DELETE && user.getCapabilities().canAdministrateServer()) {
        // Deleting with a zero old id removes no commit, so it is allowed with no audit, event or
        // email.
        if (ObjectId.zeroId().equals(refEvent.command.getOldId())) {
          return;
        }
        // A missing new id is read as the zero id, so the event always gets a revision name.
        ObjectId newId = Optional.fromNullable(refEvent.command.getNewId()).or(ObjectId.zeroId());
        // No repository is passed because a permanent delete writes no ref; the spec only builds
        // the event, whose hpRef is the backup ref being removed.
        OperationSpecification spec = new OperationSpecification(null,
            refEvent.command.getRefName(), OperationDefinition.PERMANENT_DELETE,
            refEvent.command.getOldId(), newId.name(), refEvent.project.getName(), user);
        emit(spec);
      } else {
        ValidationException e = wrapException();
        LOG.error("Validation failed. {}", e.getMessage());
        throw e;
      }
    }
  }


  boolean isProtectionEnabled(String projectName) {
    if (forceProtection) {
      return true;
    }
    try {
      RefsMetaProvider.RefsMeta refsMeta = refsMetaProvider.get(projectName);
      return refsMeta.teamforge().repoConfig().getHistoryProtect();
    } catch (Exception e) {
      LOG.error("Error occur while obtaining HistoryProtection status for project {}.\n" +
          "Forcing HistoryProtection to 'true'", projectName, e);
      return true;
    }
  }

  boolean isHistoryProtected(Type type, String refName, String oldRev) {
    return protectedEventTypes.contains(type) &&
        !isBackupRef(refName) &&
        !MagicBranch.isMagicBranch(refName) &&
        !ObjectId.zeroId().getName().equals(oldRev);
  }

  /**
   * Example: "refs/heads/feature" becomes "feature", while "refs/tags/v1" is returned unchanged.
   * The pattern is applied with replaceAll, so every occurrence of the prefix is removed.
   */
  String getRefName(String refName) {
    return BRANCH_NAME_PREFIX_PATTERN.matcher(refName).replaceAll("");
  }

  /**
   * A new SimpleDateFormat is made on each call, so no formatter instance is shared between
   * threads, and the time comes from the injected provider.
   */
  String timestamp() {
    return new SimpleDateFormat(TIMESTAMP_FORMAT).format(dateProvider.get());
  }

  /**
   * This class is non-static so its constructor can call the outer timestamp and getRefName. The
   * event is built once at construction, so the backup name's timestamp is fixed for the whole
   * operation.
   */
  class OperationSpecification {
    public final Repository repo;
    public final OperationDefinition backupRefSpec;
    public final ObjectId oldRev;
    public final HistoryProtectionEvent event;

    OperationSpecification(Repository repo, String refName, OperationDefinition backupRefSpec,
                           ObjectId oldRev, String newRev, String projectName, IdentifiedUser user) {
      this.repo = repo;
      this.backupRefSpec = backupRefSpec;
      this.oldRev = oldRev;

      HistoryProtectionEvent.Builder eventBuilder = new HistoryProtectionEvent.Builder();
      eventBuilder.withProject(projectName).
          withOperation(backupRefSpec.operation).
          withHpSha1(oldRev.name()).
          withNewSha1(newRev).
          withIdentifiedUser(user);
      // A backup gets a generated name under its operation's prefix and keeps the original ref,
      // whereas a permanent delete uses the backup ref itself as hpRef and sets no original ref.
      if (!OperationDefinition.PERMANENT_DELETE.equals(backupRefSpec)) {
        String branchName = getRefName(refName);
        String suffix = getNewBranchNameSuffix(timestamp(), newRev, user.getUserName(), branchName);
        // Example: REWRITE of refs/heads/feature with suffix "TS-feature-abc-u" gives hpRef
        // "refs/rewrite/TS-feature-abc-u".
        String hpRefName = backupRefSpec.refSpec + suffix;
        eventBuilder.withHpRef(hpRefName).withRef(refName);
      } else {
        eventBuilder.withHpRef(refName);
      }
      event = eventBuilder.build();
    }
  }

  private void sendEmail(HistoryGuardEmailData emailData) {
    // A sender is taken from the provider for each email and given its data before send. An
    // EmailException is only logged as a warning, so a mail failure does not interrupt the backup
    // or the validation.
    HistoryGuardEmailSender emailSender = historyGuardEmailSenderProvider.get();
    emailSender.setEmailData(emailData);
    try {
      emailSender.send();
    } catch (EmailException e) {
      LOG.warn("Exception while sending info emails about history protection", e);
    }
  }

  private void audit(OperationSpecification spec) {
    ListMultimap<String, String> params = getParams(spec);
    // The audit user is looked up again from the event's username rather than taken from the
    // spec's user object.
    IdentifiedUser user = toIdentifiedUser.apply(spec.event.username);

    AuditEvent auditEvent = new HistoryProtectionAuditEvent(null,
        user,
        spec.backupRefSpec.auditName,
        System.currentTimeMillis(),
        params, null);

    auditService.dispatch(auditEvent);
  }

  private void emit(OperationSpecification spec) {
    // A permanent delete records only the project and the full backup ref name; its email names
    // that full ref and carries no new revision.
    ListMultimap<String, String> params = getPermanentDeleteParams(spec);
    IdentifiedUser user = toIdentifiedUser.apply(spec.event.username);

    auditService.dispatch(new HistoryProtectionAuditEvent(
        null, user, spec.backupRefSpec.auditName, System.currentTimeMillis(), params, null));

    eventDispatcher.get()
        .postEvent(new Branch.NameKey(new Project.NameKey(spec.event.project), spec.event.hpRef), spec.event);
    sendEmail(new HistoryGuardEmailData.Builder().
        from(spec.event.user).
        projectName(spec.event.project).
        userName(spec.event.username).
        branchName(spec.event.hpRef).
        oldRev(spec.event.hpSha1).
        action(spec.backupRefSpec.action).
        build());
  }

  private ListMultimap<String, String> getParams(OperationSpecification spec) {
    ListMultimap<String, String> params = ArrayListMultimap.create();
    params.put("project", spec.event.project);
    params.put("branch", spec.event.ref);
    params.put("oldSHA1", spec.event.hpSha1);

    // Only rewrites, recognised by their refs/rewrite/ prefix, record newSHA1; delete audits carry
    // project, branch and oldSHA1 only.
    if (HistoryGuard.R_REWRITE.equals(spec.backupRefSpec.refSpec)) {
      params.put("newSHA1", spec.event.newSha1);
    }

    return params;
  }

  private ListMultimap<String, String> getPermanentDeleteParams(OperationSpecification spec) {
    ListMultimap<String, String> params = ArrayListMultimap.create();
    params.put("project", spec.event.project);
    params.put("branch", spec.event.hpRef);
    return params;
  }

  private Optional<RevCommit> parseCommit(Repository repo, String commitId) {
    try (RevWalk walk = new RevWalk(repo)) {
      // Bodies are not retained because only the commit id is used, both for the ref target and
      // for hpSha1. A read failure is logged and returned as absent, so protect stops without
      // throwing.
      walk.setRetainBody(false);
      return Optional.of(walk.parseCommit(ObjectId.fromString(commitId)));
    } catch (IOException e) {
      LOG.error(String.format("Exception was thrown while commit %s was searched in repo %s",
          commitId, repo.toString()), e);
      return Optional.absent();
    }
  }

  private ValidationException wrapException() {
    return new ValidationException(REJECTED_BY_HP);
  }

  /**
   * Each constant pairs a backup prefix with the event operation, the audit event name and the
   * email action used for that kind of change.
   */
  enum OperationDefinition {
    DELETE(R_DELETED, HistoryProtectionEvent.Operation.DELETE,
        "HISTORY PROTECTION: DELETE_BRANCH", HistoryGuardEmailData.Action.DELETE_PROTECTION),
    REWRITE(R_REWRITE, HistoryProtectionEvent.Operation.REWRITE,
        "HISTORY PROTECTION: REWRITE_BRANCH", HistoryGuardEmailData.Action.REWRITE_PROTECTION),
    /**
     * A permanent delete takes its ref name straight from the command, so the empty prefix is not
     * joined to any suffix.
     */
    PERMANENT_DELETE("", HistoryProtectionEvent.Operation.PERMANENT_DELETE,
        "PERMANENTLY_DELETE", HistoryGuardEmailData.Action.PERMANENT_DELETE);

    private final String refSpec;
    private final HistoryProtectionEvent.Operation operation;
    private final String auditName;
    private final HistoryGuardEmailData.Action action;

    OperationDefinition(String refSpec,
                        HistoryProtectionEvent.Operation operation,
                        String auditName,
                        HistoryGuardEmailData.Action action) {
      this.refSpec = refSpec;
      this.operation = operation;
      this.auditName = auditName;
      this.action = action;
    }
  }

}
