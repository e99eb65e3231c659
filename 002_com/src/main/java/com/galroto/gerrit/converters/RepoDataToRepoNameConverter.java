/*
 * Derives a repository name from its path by keeping only the text after the last slash, for both
 * SOAP rows and RepositoryData.
 */
package com.galroto.gerrit.converters;

import com.galroto.ce.soap60.webservices.scm.RepositorySoapRow;
import com.galroto.gerrit.providers.RepositoryData;
import com.google.common.base.Function;

import javax.inject.Singleton;

/**
 * Deduces the Repo Name from the Repository Path
 * from either the RepositorySoapRow or the RepositoryData POJO.
 */
@Singleton
public class RepoDataToRepoNameConverter implements Function<RepositorySoapRow, String> {
  @Override
  public String apply(RepositorySoapRow repo) {
    final String path = repo.getRepositoryPath();
    return apply(path);
  }

  public String apply(RepositoryData repoSoapDO) {
    final String gitRepositoryPath = repoSoapDO.getRepositoryDirectory();
    return apply(gitRepositoryPath);
  }

  private String apply(String gitRepositoryPath) {
    // Only a slash past index 0 strips anything: "a/b/repo" gives "repo", "/repo" has its slash at
    // 0 and is returned unchanged, and "a/repo/" gives an empty string.
    final int slashPos = gitRepositoryPath.lastIndexOf('/');
    if (slashPos > 0) {
      gitRepositoryPath = gitRepositoryPath.substring(slashPos + 1);
    }

    return gitRepositoryPath;
  }
}
