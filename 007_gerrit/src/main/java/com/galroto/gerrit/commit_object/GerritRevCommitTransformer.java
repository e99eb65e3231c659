/*
 * Fills one commit specification from a commit. The comment is the escaped message followed by
 * Author and Committer lines, and the author field is the injected username. For commits with at
 * most one parent, a recursive TreeWalk against the first parent (or against nothing, for a root
 * commit) yields per-file Added, Deleted or Modified entries, and a unified diff is added, capped
 * in bytes. Merge commits get only the header fields. Files past the configured limit are counted
 * but not listed. Any Throwable is logged and turns into a null result, which callers must handle.
 */
package com.galroto.gerrit.commit_object;

import com.galroto.gerrit.XmlUtil;
import com.galroto.gerrit.annotations.TeamForgeMaxDiffSize;
import com.galroto.gerrit.annotations.TeamForgeMaxFilesNumber;
import com.galroto.gerrit.teamforge.PrivateApi;
import com.google.common.base.Function;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;
import org.eclipse.jgit.treewalk.EmptyTreeIterator;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.TreeFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Captures commit information into a POJO for creating a commit object in
 * TeamForge
 */
public class GerritRevCommitTransformer implements Function<RevCommit, PrivateApi.CommitSpecification> {

    /**
     * Assisted injection supplies the repository and username per use; the two limits come from
     * configuration bindings.
     */
    public interface Factory {
        GerritRevCommitTransformer create(final Repository repo, final String username);
    }

    private static final Logger log = LoggerFactory.getLogger(GerritRevCommitTransformer.class);
    private static final String UTF8 = StandardCharsets.UTF_8.name();
    /**
     * Serves both as the byte cap on diff output and as the binary-file threshold for the
     * formatter.
     */
    private final Integer maxDiffSize;
    private final Repository repo;
    private final String username;
    private final Integer maxFilesNo;

    @Inject
    GerritRevCommitTransformer(
            @TeamForgeMaxDiffSize final Integer maxDiffSize,
            @TeamForgeMaxFilesNumber final Integer maxFilesNo,
            @Assisted final Repository repo, @Assisted final String username) {
        this.maxDiffSize = maxDiffSize;
        this.maxFilesNo = maxFilesNo;
        this.repo = repo;
        this.username = username;
    }

    @Override
    public PrivateApi.CommitSpecification apply(final RevCommit commit) {
        final PrivateApi.CommitSpecification.Builder builder = new PrivateApi.CommitSpecification.Builder();
        // Both walks are closed when apply returns, including the early return for merges.
        try (RevWalk rw = new RevWalk(repo); TreeWalk tw = new TreeWalk(repo)) {
            // Only the message goes through XmlUtil.escape. The identities are formatted as "Name
            // <email>".
            builder.setComment(String.format("%s%n%nAuthor: %s%nCommitter: %s",
                    XmlUtil.escape(commit.getFullMessage()),
                    formatPersonId(commit.getAuthorIdent()),
                    formatPersonId(commit.getCommitterIdent())))
                   .setAuthor(username)
                   .setCommitId(commit.getName())
                   .setOperation("GIT PUSH")
                   .setParentId(ObjectId.zeroId().getName());
            final AnyObjectId ancestor;
            // Merge commits return here with no file deltas and no diff, and their parent id stays
            // the zero id set above.
            if (commit.getParentCount() > 1) {
                return builder.build();
            } else {
                // Recursive mode lists individual files instead of subtrees. ANY_DIFF keeps only
                // paths whose entries differ between the trees added below.
                tw.setRecursive(true);
                tw.setFilter(TreeFilter.ANY_DIFF);
                tw.addTree(commit.getTree());
                if (commit.getParentCount() == 0) {
                    // The zero id marks a root commit: only one tree is walked, so tree index 1
                    // must never be read.
                    ancestor = ObjectId.zeroId();
                } else {
                    final RevCommit parent = rw.parseCommit(commit.getParent(0));
                    builder.setParentId(parent.getName());
                    ancestor = parent.getTree();
                    // Tree index 0 is the commit and index 1 is its first parent, matching the
                    // getObjectId calls below.
                    tw.addTree(ancestor);
                }
                int filesNumber = 0;
                // Counting continues past the limit so the total is known. For example, with
                // maxFilesNo 100 and 130 changed files, 100 entries are added and filesNumber ends
                // at 130.
                while (tw.next()) {
                    filesNumber++;
                    if (filesNumber > maxFilesNo) {
                        continue;
                    }
                    final PrivateApi.FileChangeInfo.Builder deltaBuilder = new PrivateApi.FileChangeInfo.Builder();
                    deltaBuilder.setPath(tw.getPathString());
                    final ObjectId currentVersion = tw.getObjectId(0);
                    final ObjectId previousVersion;
                    // For a root commit every path has no previous version, so each one is
                    // reported as Added.
                    if (ObjectId.zeroId().equals(ancestor)) {
                        previousVersion = ObjectId.zeroId();
                    } else {
                        previousVersion = tw.getObjectId(1);
                    }
                    // TreeWalk gives the zero id for a tree that lacks the path, so a zero current
                    // id means the file exists only in the parent.
                    if (currentVersion.equals(ObjectId.zeroId())) {
                        deltaBuilder.setOperation("Deleted from ")
                                .setPrevBlobId(previousVersion.getName())
                                .setPrevPath(tw.getPathString());
                    } else if (previousVersion.equals(ObjectId.zeroId())) {
                        deltaBuilder.setOperation("Added").setBlobId(currentVersion.getName());
                    } else {
                        deltaBuilder.setOperation("Modified").setBlobId(currentVersion.getName());
                    }
                    builder.addFileDelta(deltaBuilder.build());
                }
                if (filesNumber > maxFilesNo) {
                    // in case we have more files than the specified limit, we skip them and set
                    // the operation accordingly
                    builder.setOperation(computeOperationAboveLimit(filesNumber));
                }
                // The diff covers the whole commit, even when file entries were cut by the limit.
                builder.setDiff(XmlUtil.escape(computeDiff(repo, commit.getTree(), ancestor)));
                return builder.build();
            }
        } catch (Throwable exception) {
            log.error("Exception was thrown while commit {} data was gathered for TF commit object", commit.getName(),
                    exception);
            return null;
        }
    }

    /**
     * For example, with maxFilesNo 100 and 130 files, 30 are skipped and the result is "GIT
     * PUSH(30 files not visible)". With 1200 files, 1100 are skipped, which is above 999, so the
     * capped text is used.
     */
    private String computeOperationAboveLimit(int filesNumber) {
        int skippedFiles = filesNumber - maxFilesNo;
        String result = String.format("GIT PUSH(%d files not visible)", skippedFiles);
        if (skippedFiles > 999) {
            // the reported count is capped at 999+
            result = "GIT PUSH(999+ files not visible)";
        }
        return result;
    }

    /**
     * Formats a unified diff into an in-memory buffer through a byte-counting wrapper. If the cap
     * is passed, the partial text is discarded and a fixed notice is returned instead.
     */
    private String computeDiff(
            final Repository repo,
            final AnyObjectId commit,
            final AnyObjectId ancestor) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BoundedOutputStream boundedOut = new BoundedOutputStream(out, maxDiffSize);
        try (DiffFormatter formatter = new DiffFormatter(boundedOut); RevWalk rw = new RevWalk(repo)) {
            formatter.setRepository(repo);
            // Files larger than maxDiffSize are reported as binary instead of being diffed line by
            // line.
            formatter.setBinaryFileThreshold(maxDiffSize);
            final List<DiffEntry> diffList;
            if (ObjectId.zeroId().equals(ancestor)) {
                // With no parent, the commit tree is compared against an empty tree, so every file
                // appears as added.
                diffList = formatter.scan(new EmptyTreeIterator(), new CanonicalTreeParser(null, rw.getObjectReader(), commit));
            } else {
                diffList = formatter.scan(ancestor, commit);
            }
            // The context setting takes effect because it is applied before format, the step that
            // writes the hunks.
            formatter.setContext(3);
            formatter.format(diffList);
            // Flushing pushes the formatter's buffered output through the bounded stream, so an
            // overflow is thrown inside this try and not later.
            formatter.flush();
        } catch (BoundedOuputStreamException overflow) {
            // For example, with maxDiffSize 1000 the text is "Diff exceeds 1000 bytes, the diff
            // content was omitted."
            return String.format("Diff exceeds %s bytes, the diff content was omitted.", maxDiffSize);
        }
        // The collected bytes are decoded as UTF-8.
        return out.toString(UTF8);
    }

    private static class BoundedOuputStreamException extends RuntimeException {
        public BoundedOuputStreamException() {
            super("Stream boundary exceed");
        }
    }

    /**
     * Only the single-byte write is overridden, so bulk writes pass through OutputStream's default
     * per-byte loop and every byte is counted.
     */
    private static class BoundedOutputStream extends OutputStream {

        private final OutputStream out;
        private final long maxCapacity;
        private final BoundedOuputStreamException EXCEPTION = new BoundedOuputStreamException();
        private long actualCapacity = 0;

        public BoundedOutputStream(OutputStream out, long maxCapacity) {
            this.out = out;
            this.maxCapacity = maxCapacity;
        }

        @Override
        public void write(int b) throws IOException {
            // The check uses <=, so maxCapacity + 1 bytes get through. For example, with a cap of
            // 10, eleven writes succeed and the twelfth throws.
            if (actualCapacity <= maxCapacity) {
                actualCapacity++;
                out.write(b);
            } else {
                // a shared instance is thrown to abort the diff once the limit is passed
                throw EXCEPTION;
            }
        }

    }

    /**
     * Returns Object because the value is only used as a String.format argument.
     */
    private Object formatPersonId(PersonIdent personIdent) {
        return personIdent.getName() + " <" + personIdent.getEmailAddress() + '>';
    }

}
