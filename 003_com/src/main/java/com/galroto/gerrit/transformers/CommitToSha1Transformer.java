/*
 * Guava function mapping a JGit commit to its hex object id via getName; null input yields null.
 */
package com.galroto.gerrit.transformers;

import com.google.common.base.Function;

import javax.annotation.Nullable;

import org.eclipse.jgit.revwalk.RevCommit;

public class CommitToSha1Transformer implements Function<RevCommit, String> {

    @Override
    public @Nullable String apply(@Nullable RevCommit input) {
        return input == null ? null : input.getName();
    }
}
