/*
 * Lists the paths a merge commit changes relative to its first parent. It uses JGit's
 * DiffFormatter with rename detection and with the formatted output discarded. A commit with fewer
 * than two parents, or an I/O failure while reading the trees, gives absent.
 */
package com.galroto.gerrit.transports.orc;

import static com.google.common.base.Optional.absent;
import static com.google.common.base.Optional.of;
import static com.google.common.base.Predicates.notNull;
import static com.google.common.collect.FluentIterable.from;

import com.google.common.base.Function;
import com.google.common.base.Optional;

import java.io.IOException;
import java.util.List;

import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.diff.RawTextComparator;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.util.io.NullOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Returns name of files changed against the first parent of the revision.
 *
 */
class MergeCommitFilesProvider {
  private static final Logger LOG = LoggerFactory.getLogger(MergeCommitFilesProvider.class);
  /**
   * A deleted file has no meaningful new path, so its old path is used; every other change type,
   * including a rename, reports the new path.
   */
  private static final Function<DiffEntry, String> TO_FILENAME = new Function<DiffEntry, String>() {
    @Override
    public String apply(DiffEntry input) {
      if (input == null) {
        return null;
      }
      return input.getChangeType() == DiffEntry.ChangeType.DELETE
          ? input.getOldPath()
          : input.getNewPath();
    }
  };

  Optional<List<String>> get(Repository repo, RevCommit mergeCommit) {
    if (mergeCommit.getParentCount() < 2) {
      return absent();
    }

    try (RevWalk walk = new RevWalk(repo);
        DiffFormatter diffFormatter = new DiffFormatter(NullOutputStream.INSTANCE)) {

      // The parent is re-parsed through this walk so that its tree is loaded before the scan.
      final RevCommit leftParent = walk.parseCommit(mergeCommit.getParent(0).getId());
      diffFormatter.setRepository(repo);
      diffFormatter.setDiffComparator(RawTextComparator.DEFAULT);
      // With rename detection, a moved file appears as a single RENAME entry rather than as a
      // delete plus an add, so only its destination is listed.
      diffFormatter.setDetectRenames(true);

      final List<DiffEntry> diffEntries = diffFormatter.scan(leftParent.getTree(), mergeCommit.getTree());
      // The notNull filter drops the null that TO_FILENAME returns for a null entry.
      final List<String> files =
          from(diffEntries).transform(TO_FILENAME).filter(notNull()).toList();

      return of(files);
    } catch (IOException e) {
      LOG.info("Getting merge commit files failed with error.", e);
      return absent();
    }
  }
}
