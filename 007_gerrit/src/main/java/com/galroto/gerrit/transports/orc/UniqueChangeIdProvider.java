package com.galroto.gerrit.transports.orc;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.gerrit.reviewdb.client.RefNames;
import com.google.gerrit.server.data.ChangeAttribute;

/**
 * Provides a ChangeId that is always unique.
 */
public class UniqueChangeIdProvider {

    public String get(ChangeAttribute change) {
        // Uses the change id, branch and project of the change attribute.
        return get(change.id, change.branch, change.project);
    }

    @VisibleForTesting
    public String get(String changeId, String branch, String project) {
        /*
         * The ChangeId alone is not unique, so it is joined
         * with the short branch name and the project.
         */
        return Joiner.on('~').join(changeId, RefNames.shortName(branch), project);
    }
}
