/*
 * Maps a username to a Gerrit CurrentUser. Names that are null, empty or equal to nobody get the
 * anonymous user, as do names whose account cannot be found even after GerritAccountProvider's
 * lookup. Otherwise an identified user is built from the account id. Either way the user is marked
 * as reached through the REST API before it is returned.
 */
package com.galroto.gerrit.repository.browser.auth;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.gerrit.server.AccessPath;
import com.google.gerrit.server.AnonymousUser;
import com.google.gerrit.server.CurrentUser;
import com.google.gerrit.server.IdentifiedUser;
import com.google.gerrit.server.account.AccountState;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

@Singleton
public class GerritCurrentUserProvider implements Function<String, CurrentUser> {

	static final String NOBODY_USER = "nobody";

	private final GerritAccountProvider accountProvider;
	private final Provider<AnonymousUser> anonymousProvider;
	private final IdentifiedUser.GenericFactory identifiedUserFactory;

	@Inject
	GerritCurrentUserProvider(final GerritAccountProvider accountProvider, final Provider<AnonymousUser> anonymousProvider, final IdentifiedUser.GenericFactory identifiedUserFactory) {
		this.accountProvider = accountProvider;
		this.anonymousProvider = anonymousProvider;
		this.identifiedUserFactory = identifiedUserFactory;
	}

	@Override
	public CurrentUser apply(final String username) {
		CurrentUser currentUser = null;
		// Lower-casing first makes the check case-insensitive, so Nobody or NOBODY also become
		// anonymous with no account lookup.
		if (!Strings.isNullOrEmpty(username) && !NOBODY_USER.equals(username.toLowerCase())) {
			// On a cache miss this calls the remote refresh-user endpoint and looks again, so it
			// can block on a network round trip.
			Optional<AccountState> state = accountProvider.apply(username);
			if (state.isPresent()) {
				currentUser = identifiedUserFactory.create(state.get().getAccount().getId());
			}
		}

		if (currentUser == null) {
			currentUser = anonymousProvider.get();
		}
		// Runs on both paths, so anonymous and identified users alike carry REST_API.
		currentUser.setAccessPath(AccessPath.REST_API);
		return currentUser;
	}
}
