/*
 * Guava function mapping a JGit commit to its hex SHA-1 name.
 */
package com.galroto.gerrit.transformers;

import com.google.common.base.Function;
import com.google.gerrit.common.Nullable;

import org.eclipse.jgit.revwalk.RevCommit;

public class CommitToSha1Transformer implements Function<RevCommit, String> {

    @Nullable
    @Override
    public String apply(@Nullable RevCommit input) {
        // Dereferences the input, so a null commit raises NullPointerException.
        return input.getName();
    }

}
