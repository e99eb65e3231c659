/*
 * Builds a link to a ref update in the TeamForge code browser, plus a label for it, returned as a
 * two-element array of link then name. The link starts from the TeamForge URL and the repository
 * path from the metadata. The action then picks the view: the new head's tree, the old commit's
 * tree for deletions, or, for a new ref, a comparison with the project's default branch from the
 * default-branch cache.
 */
package com.galroto.gerrit.transports.orc;

import com.galroto.gerrit.annotations.TeamForgeUrl;
import com.galroto.gerrit.commit_object.GerritRevUpdatesCachedQueue;
import com.galroto.gerrit.meta.TeamForgeRepoMetaData;
import com.google.common.base.Optional;
import com.google.inject.Inject;

/**
 * Provides a properly formatted link to the ref history in GIT (TF).
 */
class GitPushLinkProvider {

    /**
     * Returned when repository metadata is absent: an empty link and an empty name. Every such
     * call gets this same array instance.
     */
    private final static String[] EMPTY_LINK = new String[]{"", ""};

    private final RepositoryToDefaultBranchCache defBranchesCache;
    private final String tfUrl;

    @Inject
    GitPushLinkProvider(RepositoryToDefaultBranchCache defBranchesCache,
                        @TeamForgeUrl String tfUrl) {
        this.defBranchesCache = defBranchesCache;
        this.tfUrl = tfUrl;
    }

    String[] get(GerritRevUpdatesCachedQueue.SerializableGerritRevUpdateEvent refEvent,
                 Optional<TeamForgeRepoMetaData> repoData,
                 OrcGitPushData.Operation operation) {
        if (!repoData.isPresent()) { // can't construct a link without meaningful data
            return EMPTY_LINK;
        }

        StringBuilder link = new StringBuilder(tfUrl).append("/ctf/code/git/")
                .append(repoData.get().getPath()).append('/');

        // Stays empty, and the link ends at the repository path, for any action that no case
        // handles.
        String name = "";
        switch (operation.action) {
            case CREATE: {
                // if default branch exists - link will lead to comparison with current default, otherwise just `head`
                Optional<String> defRef = defBranchesCache.get(refEvent.project);
                if (!defRef.isPresent()) {
                    name = "Head";
                    // Guava's Optional.get throws when the value is absent, so CREATE without a
                    // default branch and the fast-forward and rewrite actions need operation.head.
                    link.append("tree?treeId=").append(operation.head.get());
                } else {
                    name = "Ref Compare";
                    final String refName = refEvent.refName;
                    // With new ref "dev" and default branch D, this appends
                    // "compare?treeId=refs/heads/dev&baseTreeId=D"; a name that already starts
                    // with refs/heads/ is used as is.
                    link.append("compare?treeId=").append(refName.startsWith("refs/heads/") ? refName :
                            String.format("refs/heads/%s", refName)).append("&baseTreeId=")
                            .append(defRef.get());
                }
                break;
            }
            case DELETE: {
                name = "Before";
                // Deletion links show the tree before the push, so DELETE needs operation.before
                // to be present.
                link.append("tree?treeId=").append(operation.before.get());
                break;
            }
            case FAST_FORWARD:
            case REWRITE:
            case REWIND:
                name = "Head";
                link.append("tree?treeId=").append(operation.head.get());
                break;
        }

        return new String[]{link.toString(), name};
    }
}
