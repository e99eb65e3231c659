/*
 * Maps a changed file's path to an ORC file entry bound to one repository URL and one revision,
 * adding a leading slash, so "src/A.java" becomes "/src/A.java".
 */
package com.galroto.gerrit.transports.orc;

import com.google.common.base.Function;

public class FilenameToOrcFile implements Function<String, OrcReviewData.File> {

    private final String repoUrl;
    private final String revision;

    FilenameToOrcFile(final String repoUrl, final String revision) {
        this.repoUrl = repoUrl;
        this.revision = revision;
    }

    @Override
    public OrcReviewData.File apply(final String input) {
        return new OrcReviewData.File(revision, "/" + input, repoUrl);
    }
}
