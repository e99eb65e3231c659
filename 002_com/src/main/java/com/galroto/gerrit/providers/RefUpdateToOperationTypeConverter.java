/*
 * Classifies a ref update as a JGit receive command type from its old and new revision strings. An
 * all-zero new id means delete, an all-zero old id means create, and otherwise the commit graph
 * decides between a fast-forward update and a non-fast-forward one. The result is absent only when
 * reading the objects from the repository throws an IOException.
 */
package com.galroto.gerrit.providers;

import com.google.common.base.Optional;
import com.google.gerrit.server.data.RefUpdateAttribute;
import com.google.inject.Singleton;

import java.io.IOException;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevObject;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.transport.ReceiveCommand;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class RefUpdateToOperationTypeConverter {
    private static final Logger LOG = LoggerFactory.getLogger(RefUpdateToOperationTypeConverter.class);

    public Optional<ReceiveCommand.Type> apply(Repository repo, RefUpdateAttribute refUpdate) {
        return apply(repo, refUpdate.oldRev, refUpdate.newRev);
    }

    public Optional<ReceiveCommand.Type> apply(Repository repo, String oldRev, String newRev) {
        // This is checked before the old id, so a pair where both ids are all zero is reported as
        // DELETE.
        if (ObjectId.zeroId().getName().equals(newRev)) {
            return Optional.of(ReceiveCommand.Type.DELETE);
        }
        else if (ObjectId.zeroId().getName().equals(oldRev)) {
            return Optional.of(ReceiveCommand.Type.CREATE);
        }
        else if (newRev.equals(oldRev)) {
            return Optional.of(ReceiveCommand.Type.UPDATE);
        }
        else {
            try (final RevWalk walk = new RevWalk(repo)) {
                // Only the commit graph is needed here, so commit bodies are not retained after
                // parsing.
                walk.setRetainBody(false);
                final RevObject oldObj = walk.parseAny(ObjectId.fromString(oldRev));
                final RevObject newObj = walk.parseAny(ObjectId.fromString(newRev));
                // This is a fast-forward only when both ids name commits and the old commit is
                // reachable from the new one. An old commit that is not an ancestor, or a tag or
                // tree on either side, gives UPDATE_NONFASTFORWARD.
                if (oldObj instanceof RevCommit && newObj instanceof RevCommit &&
                        walk.isMergedInto((RevCommit)oldObj, (RevCommit)newObj)) {
                    return Optional.of(ReceiveCommand.Type.UPDATE);
                }
                else {
                    return Optional.of(ReceiveCommand.Type.UPDATE_NONFASTFORWARD);
                }
            } catch (IOException e) {
                LOG.error(String.format("Exception was thrown while oldRev: %s and newRev: %s were parsed", oldRev, newRev), e);
                return Optional.absent();
            }
        }
    }
}
