/*
 * Maps each merged-in commit descriptor to a review file entry. The entry's id is the commit's
 * revision, and its path is built from the commit's abbreviation and header, all under one
 * repository URL.
 */
package com.galroto.gerrit.transports.orc;

import static java.lang.String.format;

import com.galroto.gerrit.transports.orc.OrcReviewData.File;
import com.galroto.gerrit.transports.orc.ToMergeSourceCommits.CommitDescriptor;
import com.google.common.base.Function;

/**
 * Transforms {@link CommitDescriptor} into {@link OrcReviewData.File}.
 *
 */
public class MergeSourceCommitDescriptorToOrcFile
      implements Function<CommitDescriptor, File> {
  private final String repoUrl;

  MergeSourceCommitDescriptorToOrcFile(String repoUrl) {
    this.repoUrl = repoUrl;
  }

  @Override
  public File apply(CommitDescriptor descriptor) {
    // Example: abbreviation abc1234 with header "Fix build" gives the path "/GIT Commit abc1234 -
    // Fix build".
    return new File(descriptor.revision,
        format("/GIT Commit %s - %s", descriptor.abbreviation, descriptor.header), repoUrl);
  }
}
