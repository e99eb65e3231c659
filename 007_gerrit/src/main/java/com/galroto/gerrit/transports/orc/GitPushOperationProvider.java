/*
 * Turns a push notification into an operation record: the ref event's old and new revisions are
 * classified into a receive command type, and that type is mapped to an action plus optional
 * before and head SHA-1s. A change-merged event skips the repository-based classification and is
 * treated as a plain update. Any other event is classified by the injected converter, and when the
 * converter yields no type the whole result is absent.
 */
package com.galroto.gerrit.transports.orc;

import static com.google.common.base.Optional.absent;
import static com.google.common.base.Optional.fromNullable;
import static com.google.common.base.Optional.of;

import com.galroto.gerrit.commit_object.GerritRevUpdatesCachedQueue;
import com.galroto.gerrit.commit_object.GerritRevUpdatesCachedQueue.SerializableGerritRevUpdateEvent;
import com.galroto.gerrit.providers.RefUpdateToOperationTypeConverter;
import com.google.common.base.Optional;
import com.google.inject.Inject;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.transport.ReceiveCommand.Type;

/**
 * Provides git operation type and associated SHA-1s.
 *
 */
class GitPushOperationProvider {
  private final RefUpdateToOperationTypeConverter toOperationType;

  @Inject
  GitPushOperationProvider(RefUpdateToOperationTypeConverter toOperationType) {
    this.toOperationType = toOperationType;
  }

  Optional<OrcGitPushData.Operation> get(Repository repository, OrcPushNotificationEvent pushEvent) {
    final GerritRevUpdatesCachedQueue.SerializableGerritRevUpdateEvent refEvent = pushEvent.event;
    final Optional<Type> typeOpt = getType(repository, refEvent);
    if (!typeOpt.isPresent()) {
      return absent();
    }
    OrcGitPushData.Action action = OrcGitPushData.Action.FAST_FORWARD;
    Optional<String> before;
    Optional<String> head;

    switch (typeOpt.get()) {
      case CREATE:
        action = OrcGitPushData.Action.CREATE;
        before = absent();
        head = of(refEvent.newRev);
        break;
      case DELETE:
        action = OrcGitPushData.Action.DELETE;
        before = of(refEvent.oldRev);
        head = absent();
        break;
      // An empty list of commits to update gives REWIND and a non-empty one gives REWRITE; both
      // keep the old and new revisions.
      case UPDATE_NONFASTFORWARD:
        if (pushEvent.commitsToUpdate.commits.size() == 0) {
          action = OrcGitPushData.Action.REWIND;
        } else {
          action = OrcGitPushData.Action.REWRITE;
        }
        before = of(refEvent.oldRev);
        head = of(refEvent.newRev);
        break;
      // Covers UPDATE and every other remaining type; all of them are reported as fast-forward.
      default:
        action = OrcGitPushData.Action.FAST_FORWARD;
        // An old revision equal to the name of ObjectId.zeroId() becomes absent instead of being
        // passed on as a before value.
        before = fromNullable(ObjectId.zeroId().getName().equals(refEvent.oldRev) ?
            null : refEvent.oldRev);
        head = of(refEvent.newRev);
        break;
    }

    return of(new OrcGitPushData.Operation(action, before, head));
  }

  private Optional<Type> getType(Repository repository, SerializableGerritRevUpdateEvent refEvent) {
    if (refEvent.isChangeMergedEvent) {
      return of(Type.UPDATE);
    }
    // An absent type from the converter propagates, and get then returns an absent operation.
    return toOperationType.apply(repository, refEvent.oldRev, refEvent.newRev);
  }
}
