/*
 * Builds a one-line UI text for a ref update. It starts with a phrase chosen by the push action,
 * using the short ref name, then names the repository: title and id when TeamForge metadata is
 * present, otherwise the Gerrit project name. For example, CREATE of refs/heads/dev in project p
 * without metadata gives "Ref 'dev' creation in p repository".
 */
package com.galroto.gerrit.transports.orc;

import com.galroto.gerrit.commit_object.GerritRevUpdatesCachedQueue;
import com.galroto.gerrit.meta.TeamForgeRepoMetaData;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

/**
 * Provides a brief description of a push (operation, ref and repository) that is suitable to be used in UI.
 */
class GitPushDescriptionProvider {

    String get(Optional<TeamForgeRepoMetaData> repoDataOpt,
                      OrcGitPushData.Action action,
                      GerritRevUpdatesCachedQueue.SerializableGerritRevUpdateEvent refEvent) {

        StringBuilder description = new StringBuilder();
        // Branch refs lose their refs/heads/ prefix; other refs, such as tags, keep the full name.
        final String refName = contractRefName(refEvent.refName);
        switch (action) {
            case CREATE:
                description.append("Ref '").append(refName).append("' creation");
                break;
            case DELETE:
                description.append("Ref '").append(refName).append("' deletion");

                break;
            case REWRITE:
                description.append("History rewrite for '").append(refName).append("' ref");
                break;
            case REWIND: // rewind is a special case of rewrite (from the UI standpoint)
                description.append("History rewrite (rewind) for '").append(refName).append("' ref");
                break;
            case FAST_FORWARD:
                description.append("Fast-forward push for '").append(refName).append("' ref");
                break;
            // Any action without its own case still produces a sentence, using a generic phrase.
            default:
                description.append("Unknown operation for '").append(refName).append("' ref");
        }

        description.append(" in ");

        if (repoDataOpt.isPresent()) {
            TeamForgeRepoMetaData repoData = repoDataOpt.get();
            // Title T and id R append "T(R)", with no space before the parenthesis.
            description.append(String.format("%s(%s)", repoData.getTitle(), repoData.getRepoId()));
        } else {
            description.append(refEvent.project);
        }

        return description.append(" repository").toString();
    }

    /**
     * Null or empty input gives "", so a missing ref name yields "Ref '' creation" instead of an
     * exception. For example, "refs/heads/main" becomes "main", while "refs/tags/v1" is unchanged.
     */
    static String contractRefName(String refName) {
        if (Strings.isNullOrEmpty(refName)) {
            return "";
        }
        return refName.startsWith("refs/heads/") ? refName.substring("refs/heads/".length()) : refName;
    }
}
