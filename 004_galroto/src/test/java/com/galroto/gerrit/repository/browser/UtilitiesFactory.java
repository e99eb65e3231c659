package com.galroto.gerrit.repository.browser;

import com.google.gerrit.server.git.GitRepositoryManager;

/** Test access to the package-private Utilities constructor. */
public class UtilitiesFactory {
    public static Utilities create(GitRepositoryManager repos) {
        return new Utilities(null, repos);
    }
}
