package com.galroto.gerrit.transports.orc;

import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jgit.revwalk.FooterKey;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Predicate that marks parent commits of merged Pull Requests as uninteresting if footer
 * "Pull-Request-For" is present in the merge commit.
 *
 */
class MarkPullRequestParentsUninteresting implements Predicate<RevCommit> {
  private static final Logger LOG = LoggerFactory.getLogger(MarkPullRequestParentsUninteresting.class);
  private static final FooterKey FOOTER = new FooterKey("Pull-Request-For");

  private final RevWalk walk;
  /**
   * Names of parents already marked as uninteresting; such commits are rejected.
   */
  private final Set<String> parentsToSkip;

  @Inject
  MarkPullRequestParentsUninteresting(@Assisted RevWalk walk) {
    this.walk = walk;
    this.parentsToSkip = new HashSet<>();
  }

  /**
   * Returns false for null input, for a parent already marked here, and when the commit body
   * cannot be read. Otherwise returns true. The instance keeps state for one walk, which is why
   * the factory takes that walk.
   */
  @Override
  public boolean apply(RevCommit input) {
    if ((input == null) || parentsToSkip.contains(input.getName())) {
      return false;
    }
    if (input.getParentCount() < 2) {
      return true; // Only merge commits are affected
    }

    try {
      // Footer lines are read from the commit body, so the body must be parsed first.
      walk.parseBody(input);
      List<String> footerLines = input.getFooterLines(FOOTER);
      if (footerLines == null || footerLines.isEmpty()) {
        return true; // The commit does not close PR
      }
      // The first parent is skipped so the walk keeps following the mainline. Only the merged-in
      // branches are cut off.
      for (RevCommit parent: FluentIterable.of(input.getParents()).skip(1).toList()) {
        walk.markUninteresting(parent);
        // Recording the name makes a later call for this parent return false, even if the walk
        // still yields it.
        parentsToSkip.add(parent.getName());
      }
      return true;
    } catch (IOException e) {
      LOG.info("Exception was thrown while Pull Request {} was examined", input.getName(), e);
      return false;
    }
  }

  interface Factory {
    MarkPullRequestParentsUninteresting create(RevWalk walk);
  }
}
