/*
 * Lists and deletes the backup refs a project keeps under refs/delete/ and refs/rewrite/.
 * RewritesRestView calls fill, which checks the current user's view, delete and resurrect rights
 * and parses each backup ref name into a BackupRef. DeleteRewrite calls delete, which checks the
 * prefix, runs Gerrit's ref operation validators and deletes the ref. On success it fires a
 * reference-updated event. The user comes from the injected provider on each call, and every
 * opened Repository is closed before the method returns.
 */
package com.galroto.gerrit.rest;

import com.galroto.gerrit.XmlUtil;
import com.galroto.gerrit.providers.GitRepositoryProvider;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gerrit.common.data.Capable;
import com.google.gerrit.extensions.restapi.BadRequestException;
import com.google.gerrit.extensions.restapi.ResourceConflictException;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.CurrentUser;
import com.google.gerrit.server.IdentifiedUser;
import com.google.gerrit.server.extensions.events.GitReferenceUpdated;
import com.google.gerrit.server.git.validators.RefOperationValidationException;
import com.google.gerrit.server.git.validators.RefOperationValidators;
import com.google.gerrit.server.project.ProjectCache;
import com.google.gerrit.server.project.ProjectControl;
import com.google.gerrit.server.project.ProjectResource;
import com.google.gerrit.server.project.ProjectState;
import com.google.gerrit.server.project.RefControl;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.RefDatabase;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.transport.ReceiveCommand;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class RewriteControl {
  /**
   * Splits a backup ref name into five groups: delete or rewrite, a 14-digit timestamp (the length
   * of "yyyyMMddHHmmss"), a free segment, an optional 40-character lowercase hex id (the length of
   * a zero ObjectId name), and a trailing free segment.
   */
  public static final Pattern BRANCH_NAME_SPLITTER =
      Pattern.compile("^refs/(delete|rewrite)/(\\d{" + "yyyyMMddHHmmss".length()
          + "})-(.*)-([a-z0-9]{" + ObjectId.zeroId().name().length() + "})?-(.*)$");
  private static final Logger LOG = LoggerFactory.getLogger(RewriteControl.class);
  private final GitRepositoryProvider repoProvider;
  private final Provider<IdentifiedUser> userProvider;
  private final ProjectCache projectCache;
  private final RefOperationValidators.Factory refValidatorsFactory;
  private final GitReferenceUpdated referenceUpdated;

  @Inject
  RewriteControl(GitRepositoryProvider repoProvider,
                 Provider<IdentifiedUser> userProvider,
                 ProjectCache projectCache,
                 RefOperationValidators.Factory refValidatorsFactory,
                 GitReferenceUpdated referenceUpdated) {
    this.repoProvider = repoProvider;
    this.userProvider = userProvider;
    this.projectCache = projectCache;
    this.refValidatorsFactory = refValidatorsFactory;
    this.referenceUpdated = referenceUpdated;
  }

  /**
   * Always returns a resource: the finally block sets the ref list even on the early return, so a
   * user without view rights, a missing repository or a read failure all yield an empty list.
   */
  public RewriteResource fill(String projectName) {
    final RewriteResource resource = new RewriteResource(projectName);
    Collection<BackupRef> backupRefs = Lists.newLinkedList();
    try {
      final Project.NameKey projectKey = Project.NameKey.parse(projectName);
      if (!hasViewRights(userProvider.get(), projectKey)) {
        LOG.debug("User {} has no view permission to project: {}", userProvider.get().getUserName(), projectName);
        return resource;
      }

      // Permission flags are set only after the visibility check passes; otherwise both stay
      // false.
      resource.setCanDelete(checkDeletePermissions(userProvider.get()));
      resource.setCanResurrect(checkResurrectPermissions(userProvider.get(), projectKey));

      Optional<Repository> repo = repoProvider.getRepository(projectName);
      if (repo.isPresent()) {
        RefDatabase refDatabase = repo.get().getRefDatabase();
        try (RevWalk walk = new RevWalk(repo.get())) {
          // The walk is opened here so commit messages can be read while the refs are converted,
          // and it is closed once the list has been built.
          backupRefs = getBackupRefs(refDatabase, walk);
        } catch (IOException e) {
          LOG.info("Reading backup refs from {}, is not possible", projectName);
        } finally {
          repo.get().close();
        }
      }
    } finally {
      resource.setBackupRefs(backupRefs);
    }
    
    return resource;
  }

  public Object delete(ProjectResource resource, DeleteRewrite.Input input)
      throws BadRequestException, ResourceConflictException, IOException {
    String backupRef = input.getBackupName();
    // Only names under the two backup prefixes may be deleted, so this endpoint cannot remove
    // ordinary branches or tags.
    if (!backupRef.startsWith("refs/rewrite/")
        && !backupRef.startsWith("refs/delete/")) {
      String msg = String.format("Can only delete refs from %s and %s",
          "refs/rewrite/", "refs/delete/");
      throw new BadRequestException(msg);
    }

    Optional<Repository> repoOpt = repoProvider.getRepository(resource.getName());
    if (repoOpt.isPresent()) {
      performDelete(backupRef, repoOpt, resource.getNameKey());
      // A present repository yields a status map {status: OK} after deletion; otherwise a plain
      // Object is returned.
      return ImmutableMap.builder().put("status", "OK").build();
    } else {
      return new Object();
    }
  }

  /**
   * Merges both prefixes into one map and converts each ref through RefToBackupRef.
   * Collections2.transform and filter are lazy views, so copying into a list is what runs the
   * conversion while the RevWalk is still open. Null results, meaning unparsable names, are
   * dropped.
   */
  protected Collection<BackupRef> getBackupRefs(RefDatabase refDatabase, RevWalk walk) throws IOException {
    Map<String, Ref> refs = Maps.newHashMap();
    refs.putAll(refDatabase.getRefs("refs/delete/"));
    refs.putAll(refDatabase.getRefs("refs/rewrite/"));
    return Lists.newArrayList(Collections2.filter(
        Collections2.transform(refs.values(), new RefToBackupRef(walk)), Predicates.notNull()));
  }

  /**
   * Visibility of the refs/ namespace is used as the test for seeing the project; an uncached
   * project counts as not visible.
   */
  protected boolean hasViewRights(CurrentUser user, Project.NameKey projectName) {
    ProjectState state = projectCache.get(projectName);
    if (state == null) {
      LOG.info("Cannot get state for project: {}", projectName.get());
      return false;
    }
    
    ProjectControl pctl = state.controlFor(user);
    RefControl refControl = pctl.controlForRef("refs/");
    return refControl.isVisible();
  }
  
  /**
   * Deleting backups is offered only to users with the server administration capability.
   */
  protected boolean checkDeletePermissions(CurrentUser user) {
    return user.getCapabilities().canAdministrateServer();
  }

  /**
   * Resurrecting requires project ownership, or both the right to create refs and permission to
   * push to at least one ref.
   */
  protected boolean checkResurrectPermissions(CurrentUser user, Project.NameKey projectName) {
    ProjectState state = projectCache.get(projectName);
    if (state == null) {
      LOG.info("Cannot get state for project: {}", projectName.get());
      return false;
    }
    
    ProjectControl pctl = state.controlFor(user);
    return pctl.isOwner()
        || (pctl.canAddRefs() && Capable.OK.equals(pctl.canPushToAtLeastOneRef()));
  }

  private void performDelete(String backupRef, Optional<Repository> repoOpt, Project.NameKey project) 
          throws IOException, ResourceConflictException, BadRequestException {
    Repository r = repoOpt.get();
    try {
    // A name that passed the prefix check but has no ref is rejected before any update is built.
    if (r.getRef(backupRef) == null) {
      throw new BadRequestException("");
    }

    RefUpdate update;
    RefUpdate.Result result;
    try {
      update = r.updateRef(backupRef);
      // The force flag is set before validation so it applies to the delete call below.
      update.setForceUpdate(true);
      
      Optional<String> notValid = validateRefDeletion(project, update);
      if(notValid.isPresent()) {
        throw new BadRequestException("User doesn't have delete permission");
      }

      result = update.delete();
    } catch (IOException e) {
      LOG.error("Cannot delete " + backupRef, e);
      throw e;
    }

    // Each result that counts as success fires the reference-updated event; the current-branch
    // refusal and any other result become a conflict naming the result.
    switch (result) {
      case NEW:
      case NO_CHANGE:
      case FAST_FORWARD:
      case FORCED:
        referenceUpdated.fire(project, update, userProvider.get().getAccount());
        break;
  
      case REJECTED_CURRENT_BRANCH:
        LOG.warn("Cannot delete " + backupRef + ": " + result.name());
        throw new ResourceConflictException("cannot delete current branch");
  
      default:
        LOG.error("Cannot delete " + backupRef + ": " + result.name());
        throw new ResourceConflictException("cannot delete branch: " + result.name());
    }
    } finally {
      if(r != null) {
        r.close();
      }
    }
  }

  /**
   * Describes the deletion as a DELETE ReceiveCommand built from the update's old and new ids, so
   * Gerrit's ref operation validators can judge it. It returns the validator's message when one
   * objects, and absent when all pass.
   */
  private Optional<String> validateRefDeletion(Project.NameKey project, RefUpdate update) {
    ReceiveCommand cmd = new ReceiveCommand(update.getOldObjectId(), update.getNewObjectId(),
        update.getName(), ReceiveCommand.Type.DELETE);
    final RefOperationValidators refValidators = refValidatorsFactory.create(
        new Project(project), userProvider.get(), cmd);
    try {
      refValidators.validateForRefOperation();
    } catch (RefOperationValidationException e) {
      return Optional.of(e.getMessage());
    }
    return Optional.absent();
  }
  
  /**
   * Converts a Ref into a BackupRef and returns null for a null input or a name the pattern does
   * not match, for the caller's notNull filter to drop.
   */
  private static class RefToBackupRef implements Function<Ref, BackupRef> {
    /**
     * Index of the optional hex id group in BRANCH_NAME_SPLITTER.
     */
    private static final int NEW_REV_ID = 4;
    private final RevWalk walk;

    public RefToBackupRef(RevWalk walk) {
      this.walk = walk;
    }

    @Override
    public BackupRef apply(Ref input) {
      if(input == null) {
        LOG.info("input ref cannot be null");
        return null;
      }

      String ref = input.getName();
      Matcher matcher = RewriteControl.BRANCH_NAME_SPLITTER.matcher(ref);
      if(matcher.matches()) {
        String oldRevComment = "";
        String newRevComment = "";
        ObjectId oldRevId = input.getObjectId();
        // A commit that cannot be read leaves its message empty but still produces a BackupRef, so
        // a damaged ref still appears in the list.
        try {
          RevCommit oldRev = walk.parseCommit(oldRevId);
          oldRevComment = XmlUtil.escape(oldRev.getShortMessage());

          String newRevId = matcher.group(NEW_REV_ID);
          // When the name has no hex id segment, the new-revision message stays empty.
          if(!Strings.isNullOrEmpty(newRevId)) {
            RevCommit newRev = walk.parseCommit(ObjectId.fromString(newRevId));
            newRevComment = XmlUtil.escape(newRev.getShortMessage());
          }
        } catch (IOException e) {
          LOG.info("Exception was thrown while ref: {} was parsed", ref);
        }

        return new BackupRef(oldRevId.getName(), oldRevComment, newRevComment, ref);
      }

      LOG.info("the following ref: {} can't be parsed", ref);

      return null;
    }
  }
}
