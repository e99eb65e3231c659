/*
 * Matches one patch set's commit message, changed file paths, author and committer against a
 * submit rule's commit filter, and a null filter accepts everything. The file list is taken from
 * the patch list at construction, while the message and the accounts are read from the patch-set
 * info on each call.
 */
package com.galroto.gerrit.workflow.data;

import com.galroto.gerrit.jaxb.GerritWorkflow;
import com.galroto.gerrit.workflow.data.dto.PatchListDTO;
import com.galroto.gerrit.workflow.data.dto.PatchSetInfoDTO;
import com.google.common.collect.ImmutableList;

public class CommitDetail {
    private final PatchSetInfoDTO patchSetInfo;
    private final ImmutableList<String> files;

    public CommitDetail(PatchSetInfoDTO pSetInfo, PatchListDTO patchList) {
        this.patchSetInfo = pSetInfo;
        files = patchList.getFiles();
    }

    public boolean matches(GerritWorkflow.SubmitRule.CommitDetailFilter commitDetailFilter) {
        if (commitDetailFilter == null) {
            return true;
        }
        // The file pattern passes when any one changed path matches it, while the message and
        // account criteria each test a single value.
        return FilterUtils.matchPattern(commitDetailFilter.getCommitMessagePattern(),
                patchSetInfo.getMessage())
                && FilterUtils.matchPattern(commitDetailFilter.getCommitDeltaFilePattern(),
                        getFiles())
                && FilterUtils.matchAccount(commitDetailFilter.getAuthor(),
                        patchSetInfo.getAuthor())
                && FilterUtils.matchGroups(commitDetailFilter.getAuthorGroup(),
                        patchSetInfo.getAuthor())
                && FilterUtils.matchAccount(commitDetailFilter.getCommitter(),
                        patchSetInfo.getCommitter())
                && FilterUtils.matchGroups(commitDetailFilter.getCommitterGroup(),
                        patchSetInfo.getCommitter());
    }

    private ImmutableList<String> getFiles() {
        return ImmutableList.copyOf(files);
    }

}
