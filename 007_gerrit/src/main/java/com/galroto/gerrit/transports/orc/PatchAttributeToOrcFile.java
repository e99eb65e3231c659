/*
 * Maps a Gerrit patch attribute to an Orc review file by passing its file name to a
 * FilenameToOrcFile built once from the repository URL and revision.
 */
package com.galroto.gerrit.transports.orc;

import com.google.common.base.Function;
import com.google.gerrit.server.data.PatchAttribute;

public class PatchAttributeToOrcFile implements Function<PatchAttribute,
    OrcReviewData.File> {
  private final FilenameToOrcFile toOrcFile;

  PatchAttributeToOrcFile(String repoUrl, String revision) {
    this.toOrcFile = new FilenameToOrcFile(repoUrl, revision);
  }

  @Override
  public OrcReviewData.File apply(PatchAttribute input) {
    return toOrcFile.apply(input.file);
  }
}
