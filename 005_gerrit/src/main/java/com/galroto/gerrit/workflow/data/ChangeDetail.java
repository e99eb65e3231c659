/*
 * Decides whether a change's branch, topic, owner name and owner groups satisfy a submit rule's
 * change filter. A null filter accepts every change, and each criterion left empty in the filter
 * accepts any value.
 */
package com.galroto.gerrit.workflow.data;

import com.galroto.gerrit.jaxb.GerritWorkflow;
import com.galroto.gerrit.workflow.data.dto.ChangeDTO;
import com.google.common.base.MoreObjects;

public class ChangeDetail {

    private final ChangeDTO change;

    public ChangeDetail(final ChangeDTO change) {
        this.change = change;
    }

    public boolean matches(final GerritWorkflow.SubmitRule.ChangeDetailFilter filter) {
        if (filter == null) {
            return true;
        }
        // All four checks must pass, and the owner name and the owner groups are both tested
        // against the same owner account.
        return FilterUtils.matchPattern(filter.getBranchPattern(), change.getBranch())
                && FilterUtils.matchPattern(filter.getChangeTopicPattern(),
                        change.getTopic())
                && FilterUtils.matchAccount(filter.getChangeOwner(), change.getOwner())
                && FilterUtils.matchGroups(filter.getChangeOwnerGroup(), change.getOwner());
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass())
                .add("Branch", change.getBranch())
                .add("Topic", change.getTopic())
                .add("Owner", change.getOwner())
                .add("OwnerGroups", change.getOwner().getGroups()).toString();
    }
}
