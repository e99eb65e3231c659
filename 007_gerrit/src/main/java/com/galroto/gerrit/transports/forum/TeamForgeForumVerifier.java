/*
 * Checks that a transport id names a forum of the project behind a repository, by looking up the
 * project id and fetching that project's forum list.
 */
package com.galroto.gerrit.transports.forum;

import com.galroto.ce.soap60.webservices.discussion.Forum2SoapList;
import com.galroto.ce.soap60.webservices.discussion.Forum2SoapRow;
import com.galroto.gerrit.providers.TeamForgeRepositoryData;
import com.galroto.gerrit.teamforge.DiscussionSoap;
import com.galroto.gerrit.teamforge.Response;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
class TeamForgeForumVerifier {
	
    private final DiscussionSoap discussionSoap;
    private final TeamForgeRepositoryData repositoryDataProvider;
    
    @Inject
    TeamForgeForumVerifier(final DiscussionSoap discussionSoap,
	    final TeamForgeRepositoryData repositoryDataProvider) {
	this.discussionSoap = discussionSoap;
	this.repositoryDataProvider = repositoryDataProvider;
    }
    
    /**
     * Returns false when the repository has no project data or the list call gives no payload;
     * otherwise true only if some row's id equals the transport id exactly, so a difference in
     * case or a mere prefix is not enough.
     */
    public boolean verify(String projectName, String transportId) {
    	Optional<TeamForgeRepositoryData.RepositoryData> repoDataOpt = repositoryDataProvider.get(projectName);
    	if (repoDataOpt.isPresent()) {
    		Response<Forum2SoapList> forumListResp = discussionSoap.getForumList2(repoDataOpt.get().projectId);
    		if (forumListResp.payload().isPresent()) {
    			Predicate<Forum2SoapRow> forumIdPredicate = new ForumIdPredicate(transportId);
    			Forum2SoapList forumList = forumListResp.payload().get();
    			// The rows are copied into a hash set before the search, so duplicates collapse;
    			// with the exact-equality predicate the answer matches a search of the array
    			// itself.
    			return Iterables.tryFind(Sets.newHashSet(forumList.getDataRows()), forumIdPredicate).isPresent();
    		}
    	}    	
    	return false;
    }
    
    private static class ForumIdPredicate implements Predicate<Forum2SoapRow> {

    	private final String forumId;

		ForumIdPredicate(String forumId) {
			this.forumId = forumId;
		}

		@Override
		public boolean apply(Forum2SoapRow input) {
			return input.getId().equals(forumId);
		}
    }

}
