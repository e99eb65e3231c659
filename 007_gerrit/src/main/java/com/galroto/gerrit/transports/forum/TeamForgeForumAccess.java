/*
 * Answers forum permission questions for the current user by asking the user SOAP service,
 * resolving a repository name to its project id when needed.
 */
package com.galroto.gerrit.transports.forum;

import com.galroto.gerrit.providers.TeamForgeRepositoryData;
import com.galroto.gerrit.teamforge.Response;
import com.galroto.gerrit.teamforge.UserSoap;
import com.google.common.base.Optional;
import com.google.gerrit.server.CurrentUser;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

@Singleton
public class TeamForgeForumAccess {

    private final UserSoap soap;
    private final Provider<CurrentUser> userProvider;
    private final TeamForgeRepositoryData repositoryDataProvider;

    @Inject
    TeamForgeForumAccess(final UserSoap soap,
	    final Provider<CurrentUser> userProvider,
	    final TeamForgeRepositoryData repositoryDataProvider) {
	this.soap = soap;
	this.userProvider = userProvider;
	this.repositoryDataProvider = repositoryDataProvider;
    }

    /**
     * An absent payload counts as denied, so only an explicit true grants access.
     */
    public boolean canViewById(final String projectId, final String forumId) {
	Response<Boolean> hasPermission = soap.hasPermission(
		userProvider.get().getUserName(), projectId,"Forum.view.view", forumId);
	return hasPermission.payload().isPresent()
		&& hasPermission.payload().get();
    }

    /**
     * Resolves the repository to its project id first; a repository without such data is refused
     * with no remote call.
     */
    public boolean canModify(String repoName, String forumId) {
	Optional<TeamForgeRepositoryData.RepositoryData> repoData = repositoryDataProvider.get(repoName);
	if (!repoData.isPresent()) {
	    return false;
	}
	return canModifyById(repoData.get().projectId, forumId);
    }

    /**
     * Same rule as the view check, applied to the topic-creation permission.
     */
    public boolean canModifyById(String projectId, String forumId) {
	Response<Boolean> hasPermission = soap.hasPermission(
		userProvider.get().getUserName(), projectId,"Forum.create.createTopic", forumId);
	return hasPermission.payload().isPresent()
		&& hasPermission.payload().get();
    }

}
