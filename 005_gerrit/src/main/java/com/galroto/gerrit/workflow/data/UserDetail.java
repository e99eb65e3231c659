/*
 * Evaluates a submit rule's user filter from the side of the current user. That user is compared
 * with the patch set's author and committer and with the change owner, and then the current user's
 * own name and groups are checked. A null filter accepts everyone.
 */
package com.galroto.gerrit.workflow.data;

import com.galroto.gerrit.jaxb.GerritWorkflow;
import com.galroto.gerrit.workflow.data.dto.PatchSetInfoDTO;
import com.galroto.gerrit.workflow.data.dto.UserDTO;
import com.google.common.base.Strings;

public class UserDetail {

    private PatchSetInfoDTO patchSetInfo;
    private UserDTO currentUser;
    private UserDTO owner;

    public UserDetail(UserDTO currentUser, UserDTO owner,
            PatchSetInfoDTO patchSetInfo) {
        this.patchSetInfo = patchSetInfo;
        this.owner = owner;
        this.currentUser = currentUser;
    }

    public boolean matches(GerritWorkflow.SubmitRule.UserFilter userFilter) {
        if (userFilter == null) {
            return true;
        }
        return ignore(userFilter.isIgnoreAuthor(), patchSetInfo.getAuthor(),
                false)
                && ignore(userFilter.isIgnoreNonAuthor(),
                        patchSetInfo.getAuthor(), true)
                && ignore(userFilter.isIgnoreCommitter(),
                        patchSetInfo.getCommitter(), false)
                && ignore(userFilter.isIgnoreNonCommitter(),
                        patchSetInfo.getCommitter(), true)
                && ignore(userFilter.isIgnoreOwner(), owner, false)
                && ignore(userFilter.isIgnoreNonOwner(), owner, true)
                && FilterUtils.matchAccount(userFilter.getCurrentUser(), currentUser)
                && FilterUtils.matchGroups(userFilter.getCurrentUserGroup(), currentUser);
    }

    /**
     * With the flag unset the check passes; otherwise the names decide. For a plain ignore flag
     * (use_non_user false) it passes only when the current user is not that user: ignoreAuthor
     * with author and current user both alice gives true ^ true, which is false. For a non-user
     * flag it passes only when they are the same user. An unknown user, or a blank current-user
     * name, fails a set flag.
     */
    private boolean ignore(final Boolean condition, final UserDTO user,
            final boolean use_non_user) {
        if (isNotSetToTrue(condition)) {
            return true;
        }
        if (preconditionsFail(user)) {
            return false;
        }
        return !use_non_user ^ user.getName().equals(currentUser.getName());
    }

    private boolean isNotSetToTrue(Boolean value) {
        return value == null || !value;
    }

    private boolean preconditionsFail(UserDTO user) {
        return user == null || Strings.isNullOrEmpty(user.getName())
                || Strings.isNullOrEmpty(currentUser.getName());
    }
}
