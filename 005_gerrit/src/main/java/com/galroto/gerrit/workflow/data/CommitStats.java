/*
 * Checks a patch list's counts of modified files, deleted lines and inserted lines against the
 * optional min and max bounds of a submit rule's stats filter. A null filter accepts every commit.
 */
package com.galroto.gerrit.workflow.data;

import com.galroto.gerrit.jaxb.GerritWorkflow;
import com.galroto.gerrit.workflow.data.dto.PatchListDTO;
import com.google.common.base.MoreObjects;

public class CommitStats {
    private final PatchListDTO patchList;

    public CommitStats(PatchListDTO patchList) {
        this.patchList = patchList;
    }

    public boolean matches(final GerritWorkflow.SubmitRule.CommitStatsFilter filter) {
        if (filter == null) {
            return true;
        }
        // Bounds are inclusive and a null bound leaves that side open, and all three ranges must
        // hold. For example, with min 1 and max 10 files, 10 modified files pass and 12 fail.
        return FilterUtils.checkBoundary(filter.getMinFilesModified(),
                filter.getMaxFilesModified(), Integer.valueOf(patchList.getFilesModified()))
                && FilterUtils.checkBoundary(filter.getMinLinesDeleted(),
                        filter.getMaxLinesDeleted(),
                        Integer.valueOf(patchList.getLinesDeleted()))
                && FilterUtils.checkBoundary(filter.getMinLinesInserted(),
                        filter.getMaxLinesInserted(),
                        Integer.valueOf(patchList.getLinesInserted()));
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass())
                .add("Files modified", patchList.getFilesModified())
                .add("Insertions", patchList.getLinesInserted())
                .add("Deletions", patchList.getLinesDeleted()).toString();
    }

}
