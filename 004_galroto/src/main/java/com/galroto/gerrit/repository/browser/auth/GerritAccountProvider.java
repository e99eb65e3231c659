package com.galroto.gerrit.repository.browser.auth;

import com.galroto.gerrit.repository.browser.GerritRequestCreator;
import com.galroto.gerrit.repository.browser.SyncApiUrls;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.gerrit.server.account.AccountCache;
import com.google.gerrit.server.account.AccountState;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class GerritAccountProvider implements Function<String, Optional<AccountState>> {

	private final AccountCache accountCache;
	private final SyncApiUrls syncUrls;
	private final GerritRequestCreator.Factory requestFactory;

	@Inject
	GerritAccountProvider(final AccountCache accountCache, final SyncApiUrls syncUrls, final GerritRequestCreator.Factory requestFactory) {
		this.accountCache = accountCache;
		this.syncUrls = syncUrls;
		this.requestFactory = requestFactory;
	}

	/**
	 * Looks up an AccountState from the cache using the given username.
	 * If the user was not found in the cache, this method will trigger the
	 * synchronization API to sync the user from the remote REST service
	 * and then looks up the account in the cache again.
	 *
	 * @param username the username
	 * @return the user account in an Optional or an absent value, never null
	 */
	@Override
	public Optional<AccountState> apply(final String username) {
		// Null or empty names never reach the cache or the sync endpoint.
		if (Strings.isNullOrEmpty(username)) {
			return Optional.absent();
		}
		AccountState state = accountCache.getByUsername(username);
		if (state != null) {
			return Optional.of(state);
		}

		// user is not in Gerrit yet, trigger sync
		callRefreshUserEndpoint(username);
		// This second lookup is absent if the sync did not add the user.
		return Optional.fromNullable(accountCache.getByUsername(username));
	}

	private void callRefreshUserEndpoint(final String username) {
		// The response code is discarded. Whether the sync worked shows only through the second
		// cache lookup.
		requestFactory.create(syncUrls.refreshUser(username)).get().code();
	}
}
