/*
 * Carries the data for one push: whether it crossed the jumbo threshold, the ordered set of
 * commits, and a skip-validation flag, all held in final fields. Instances are made directly or
 * through a fluent builder whose build method is package-private. Static helpers produce the text
 * shown to users for jumbo pushes and pick which user a push is attributed to.
 */
package com.galroto.gerrit.commit_object;

import com.google.gerrit.server.git.ReceiveCommits;
import com.google.gerrit.server.util.MagicBranch;

import java.util.LinkedHashSet;

import org.eclipse.jgit.revwalk.RevCommit;

public class GerritCommitInfo {
    public static final String DOTS_LINE =
            "******************************************************************************";
    public final boolean jumboPush;
    public final LinkedHashSet<RevCommit> commits;
    public final boolean skipValidation;

    public static class Builder {
        private boolean jumboPush;
        private LinkedHashSet<RevCommit> commits;
        private boolean skipValidation;

        public Builder setJumboPush(boolean jumboPush) {
            this.jumboPush = jumboPush;
            return this;
        }

        public Builder setCommits(LinkedHashSet<RevCommit> commits) {
            this.commits = commits;
            return this;
        }

        /**
         * Copies the jumbo flag and the same commit set reference from an existing instance;
         * skipValidation is not copied, so it keeps whatever this builder holds (false unless
         * set).
         */
        public Builder setFromPushInfo(GerritCommitInfo info) {
            setJumboPush(info.jumboPush);
            setCommits(info.commits);
            return this;
        }
        
        public Builder setSkipValidation(boolean skipValidation) {
            this.skipValidation = skipValidation;
            return this;
        }

        /**
         * Package-private, so only classes in this package can finish a build through the builder.
         */
        GerritCommitInfo build() {
            return new GerritCommitInfo(jumboPush, commits, skipValidation);
        }
    }

    public GerritCommitInfo(boolean jumboPush, LinkedHashSet<RevCommit> commits, boolean skipValidation) {
        this.jumboPush = jumboPush;
        this.commits = commits;
        this.skipValidation = skipValidation;
    }

    /**
     * Puts the threshold into a framed notice between two DOTS_LINE rows; for example, a threshold
     * of 100 yields the line "limit of 100 commits was exceeded".
     */
    public static String getJumboPushWarningString(int jumboPushThreshold) {
        return new StringBuilder()
                .append("\n")
                .append(DOTS_LINE)
                .append("\n")
                .append("JUMBO PUSH detected")
                .append(" ")
                .append("\n")
                .append("limit of ")
                .append(jumboPushThreshold)
                .append(" commits was exceeded")
                .append("\n")
                .append("There is nothing to worry about as your GIT push will be processed as normal")
                .append("\n")
                .append("but please note that the following LIMITATIONS WILL APPLY:")
                .append("\n")
                .append("1. ONLY one Commit Object will be created as 'GIT PUSH ([number] commits)'") 
                .append("\n")
                .append("2. ONLY topmost GIT Commit ID will be created as Commit Object in TeamForge") 
                .append("\n")
                .append("3. ONLY topmost Commit Object will be associated to artifacts") 
                .append("\n")
                .append("4. ONLY topmost Commit message will be validated against TeamForge rules") 
                .append("\n")
                .append("5. ONLY topmost Commit Object will be able to generate artifact transitions")
                .append("\n")
                .append(DOTS_LINE)
                .append("\n")
                .toString();
    }

    /**
     * For example, 42 gives "GIT PUSH(42 commits)", with no space before the parenthesis.
     */
    public static String getJumboPushOperationString(int jumboPushNumCommits) {
        return new StringBuilder()
                .append("GIT PUSH")
                .append("(")
                .append(jumboPushNumCommits)
                .append(" commits)")
                .toString();
    }

    public static String selectPushUser(String refName,
                                        String integrationUser,
                                        String pushUser) {
        // Refs that Gerrit treats as magic review branches, or that match its new-patch-set ref
        // pattern, are attributed to the integration user. Every other ref keeps the pushing user.
        if (MagicBranch.isMagicBranch(refName) || ReceiveCommits.NEW_PATCHSET.matcher(refName).matches()) {
            return integrationUser;
        } else {
            return pushUser;
        }

    }
}
