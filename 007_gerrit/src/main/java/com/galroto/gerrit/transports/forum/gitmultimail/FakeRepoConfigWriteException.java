/*
 * Unchecked error naming the config file that could not be written, or a fixed name when none
 * exists.
 */
package com.galroto.gerrit.transports.forum.gitmultimail;

import java.io.File;

class FakeRepoConfigWriteException extends RuntimeException {
  public FakeRepoConfigWriteException(File file) {
    super(
        "Cannot write file: "
            + (file != null ? file.getAbsolutePath() : "fake_git_repo_config"));
  }
}
