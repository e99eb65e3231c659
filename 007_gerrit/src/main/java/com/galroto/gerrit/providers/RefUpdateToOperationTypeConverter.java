/*
 * Classifies a ref update from its old and new revision strings into a JGit receive-command type.
 * The zero object id as the new revision means delete, and as the old revision means create. Equal
 * revisions count as an update. Otherwise both objects are parsed with a RevWalk, and a
 * fast-forward check chooses between update and non-fast-forward. An I/O failure while parsing is
 * logged and gives an absent result.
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
import org.eclipse.jgit.transport.ReceiveCommand.Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Converts from {@link com.google.gerrit.server.data.RefUpdateAttribute}
 * to {@link org.eclipse.jgit.transport.ReceiveCommand.Type}
 */
@Singleton
public class RefUpdateToOperationTypeConverter {
    private static final Logger LOG = LoggerFactory.getLogger(RefUpdateToOperationTypeConverter.class);

    public Optional<Type> apply(Repository repo, RefUpdateAttribute update) {
        return apply(repo, update.oldRev, update.newRev);
    }

    public Optional<Type>  apply(Repository repo, String oldRev, String newRev) {
        // Delete is tested first, so a pair where both sides are the zero id is reported as DELETE
        // rather than CREATE.
        if (ObjectId.zeroId().getName().equals(newRev)) {
            return Optional.of(Type.DELETE);
        } else if (ObjectId.zeroId().getName().equals(oldRev)) {
            return Optional.of(Type.CREATE);
        }
        // Equal revisions return UPDATE without opening the repository.
        if (newRev.equals(oldRev)) {
            return Optional.of(Type.UPDATE); // This is a no-op
        }

        try (RevWalk walk = new RevWalk(repo)) {
            // Commit bodies are not kept because only the commit graph is needed for the ancestry
            // test.
            walk.setRetainBody(false);
            final RevObject o1 = walk.parseAny(ObjectId.fromString(oldRev));
            final RevObject o2 = walk.parseAny(ObjectId.fromString(newRev));
            // Non-commit objects on either side, such as tags, always give UPDATE_NONFASTFORWARD,
            // because the ancestry test is skipped for them.
            if ((o1 instanceof RevCommit) && (o2 instanceof RevCommit)
                    && walk.isMergedInto((RevCommit)o1, (RevCommit)o2)) {
                return Optional.of(Type.UPDATE);
            } else {
                return Optional.of(Type.UPDATE_NONFASTFORWARD);
            }
        } catch (IOException e) {
            final String msg = String.format("Exception was thrown while oldRev: %s and newRev: %s were parsed",
                    oldRev, newRev);
            LOG.error(msg, e);
        }
        // Reached only after an IOException, for example when a revision is not in the repository.
        return Optional.absent();
    }

}
