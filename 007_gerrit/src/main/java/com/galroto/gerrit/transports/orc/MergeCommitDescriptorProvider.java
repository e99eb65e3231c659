/*
 * Builds a descriptor of what a merge commit brought in. It opens the project's repository,
 * resolves the revision to a commit and finds the common ancestor of the commit's parents. It then
 * asks the source-commits provider for the commits between the second parent and that ancestor,
 * and the files provider for the paths changed against the first parent. A failure to open the
 * repository, resolve the revision, list the commits or list the files yields absent. Parents with
 * no common ancestor yield the shared empty descriptor instead.
 */
package com.galroto.gerrit.transports.orc;

import static com.google.common.base.Optional.absent;
import static com.google.common.base.Optional.of;

import com.galroto.gerrit.providers.GitRepositoryProvider;
import com.galroto.gerrit.transports.orc.ToMergeSourceCommits.CommitDescriptor;
import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extracts merge information from a commit if it is a merge commit.
 * Returns at least empty {@link MergeCommitDescriptor}.
 * Returns {@link Optional#absent()} if parsing merge commit fails
 * and it is unsafe to assume that it is not a merge commit.
 *
 */
@Singleton
class MergeCommitDescriptorProvider {

  /**
   * Value returned for a merge: the descriptors of the merged-in commits and the changed file
   * paths, stored exactly as the providers returned them.
   */
  static class MergeCommitDescriptor {
    final List<CommitDescriptor> commits;
    final List<String> files;

    private MergeCommitDescriptor(List<CommitDescriptor> commits, List<String> files) {
      this.commits = commits;
      this.files = files;
    }
  }
  private static final Logger LOG = LoggerFactory.getLogger(MergeCommitDescriptorProvider.class);
  /**
   * Shared empty result for a commit whose parents have no common ancestor; both of its lists are
   * immutable empty lists.
   */
  private static final MergeCommitDescriptor IGNORE = new MergeCommitDescriptor(Collections.emptyList(), Collections.emptyList());

  private final GitRepositoryProvider repoProvider;
  private final ToCommonAncestor.Factory commonAncestorProviderFactory;
  private final ToMergeSourceCommits.Factory sourceCommitsProviderFactory;
  private final MergeCommitFilesProvider filesProvider;

  @Inject
  MergeCommitDescriptorProvider(
      GitRepositoryProvider repoProvider,
      ToCommonAncestor.Factory commonAncestorProviderFactory,
      ToMergeSourceCommits.Factory sourceCommitsProviderFactory,
      MergeCommitFilesProvider filesProvider) {
    this.repoProvider = repoProvider;
    this.commonAncestorProviderFactory = commonAncestorProviderFactory;
    this.sourceCommitsProviderFactory = sourceCommitsProviderFactory;
    this.filesProvider = filesProvider;
  }

  public Optional<MergeCommitDescriptor> get(
      String project,
      String revision) {
    final Optional<Repository> repoOpt = repoProvider.getRepository(project);
    if (!repoOpt.isPresent()) {
      LOG.debug("Openning repository {} failed", project);
      return absent();
    }
    // The repository is closed when this block exits on any path, so the commit and the
    // per-repository providers are used only inside it.
    try (Repository repo = repoOpt.get()) {
      final Optional<RevCommit> commitOpt = getCommit(repo, revision);
      if (!commitOpt.isPresent()) {
        return absent();
      }
      final RevCommit commit = commitOpt.get();

      final ToCommonAncestor commonAncestorProvider = commonAncestorProviderFactory.create(repo);
      final RevCommit[] parents = commit.getParents();
      final Optional<RevCommit> ancestorOpt = commonAncestorProvider.apply(parents);
      if (!ancestorOpt.isPresent()) {
        // Commit was merged from disconnected parents
        return of(IGNORE);
      }
      final ToMergeSourceCommits sourceCommitsProvider = sourceCommitsProviderFactory.create(repo);
      final Optional<List<CommitDescriptor>> mergeCommits =
          sourceCommitsProvider.apply(parents[1].getName(), ancestorOpt.get().getName());
      if (!mergeCommits.isPresent()) {
        return absent();
      }
      // The files provider returns absent for a commit with fewer than two parents or on an I/O
      // error, and either case makes the whole result absent.
      final Optional<List<String>> files = filesProvider.get(repo, commit);
      if (!files.isPresent()) {
        return absent();
      }
      return of(new MergeCommitDescriptor(mergeCommits.get(), files.get()));
    }
  }

  /**
   * Accepts any revision string that Repository.resolve understands. An unresolvable revision
   * returns null and an I/O error throws; both are logged at info level and give absent.
   */
  private Optional<RevCommit> getCommit(Repository repo, String revision) {
    try (RevWalk walk = new RevWalk(repo)) {
      ObjectId objectId = repo.resolve(revision);
      if (objectId == null) {
        LOG.info("Resolving revision {} in repo {} failed.", revision, repo);
        return absent();
      }
      return of(walk.parseCommit(objectId));
    } catch (IOException e) {
      LOG.info("Resolving revision {} in repo {} failed.", revision, repo, e);
      return absent();
    }
  }
}
