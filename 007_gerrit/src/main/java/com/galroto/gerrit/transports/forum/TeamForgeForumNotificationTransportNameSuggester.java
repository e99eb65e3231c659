/*
 * Builds up to nine forum suggestions for a repository and a typed prefix. It maps the repository
 * to its project, fetches that project's forum list, keeps forums whose title or id matches the
 * prefix, then keeps those the current user can view, and converts the survivors into suggestions.
 */
package com.galroto.gerrit.transports.forum;

import com.galroto.ce.soap60.webservices.discussion.Forum2SoapList;
import com.galroto.ce.soap60.webservices.discussion.Forum2SoapRow;
import com.galroto.gerrit.NotificationTransportNameSuggester;
import com.galroto.gerrit.providers.TeamForgeRepositoryData;
import com.galroto.gerrit.teamforge.DiscussionSoap;
import com.galroto.gerrit.teamforge.Response;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Collections;
import java.util.List;

@Singleton
public class TeamForgeForumNotificationTransportNameSuggester implements
	NotificationTransportNameSuggester {

    /**
     * Minimum prefix length; with 1, only an empty prefix is turned away.
     */
    private static final int NO_OF_LETTERS = 1;

    private final DiscussionSoap discuss;
    private final TeamForgeForumAccess forumAccess;
    private final TeamForgeRepositoryData repositoryDataProvider;

    @Inject
    TeamForgeForumNotificationTransportNameSuggester(DiscussionSoap discuss,
	    TeamForgeForumAccess forumAccess,
	    TeamForgeRepositoryData repositoryDataProvider) {
	this.discuss = discuss;
	this.forumAccess = forumAccess;
	this.repositoryDataProvider = repositoryDataProvider;
    }

    @Override
    public List<NotificationTransportNameSuggester.Suggestion> suggest(String repoName, final String prefix) {
	if (prefix.length() < NO_OF_LETTERS) {
	    return Collections.emptyList();
	}
	Optional<TeamForgeRepositoryData.RepositoryData> repoData = repositoryDataProvider.get(repoName);
	if (!repoData.isPresent()) {
	    return Collections.emptyList();
	}
	final String projectId = repoData.get().projectId;
	Response<Forum2SoapList> forums = discuss.getForumList2(projectId);
	// An absent list payload yields no suggestions rather than an error.
	if (forums.payload().isPresent()) {
	    List<Forum2SoapRow> forumsList = Lists.newArrayList(forums.payload()
		    .get().getDataRows());
	    // Guava filters are lazy, so the permission check below runs only while rows are pulled;
	    // once nine viewable forums are found, later matches cost no remote call.
	    Iterable<Forum2SoapRow> matchedForums = Iterables.filter(
		    forumsList,
		    Predicates.or(Functions.forumTitleStartsWith(prefix),
			    Functions.forumIdStartsWith(prefix)));
	    Iterable<Forum2SoapRow> accessableForums = Iterables.filter(
		    matchedForums, new Predicate<Forum2SoapRow>() {

			@Override
			public boolean apply(Forum2SoapRow input) {
			    return forumAccess.canViewById(projectId,
				    input.getId());
			}

		    });
	    // Copying here is what drives the lazy chain; the list holds at most nine rows.
	    List<Forum2SoapRow> filteredSuggestions = Lists
		    .newArrayList(Iterables.limit(accessableForums, 9));
	    // Lists.transform returns a view, so TO_SUGGESTION runs each time an element is read.
	    return Lists.transform(filteredSuggestions, Functions.TO_SUGGESTION);
	}
	return Collections.emptyList();
    }

}
