/*
 * Builds an IdentifiedUser for the integration account whose username is injected. Each get call
 * runs the IntegrationUserEnsurer, looks the account up by username in the account cache, and
 * creates the user from that account's id.
 */
package com.galroto.gerrit.providers;

import com.galroto.gerrit.annotations.TeamForgeIntegrationUser;
import com.google.gerrit.reviewdb.client.Account;
import com.google.gerrit.server.IdentifiedUser;
import com.google.gerrit.server.account.AccountCache;
import com.google.gerrit.server.account.AccountState;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

/** Go over context integration user account from cache and ask to build by user
 *  factory {@link IdentifiedUser} instance of this account.
 */
@Singleton
public class SiteAdminUserProvider implements Provider<IdentifiedUser> {

    private final String integrationUser;
    private final AccountCache accountCache;
    private final IdentifiedUser.GenericFactory identifiedUserFactory;
    private final IntegrationUserEnsurer userEnsurer;

	@Inject
    SiteAdminUserProvider(AccountCache accountCache,
                          @TeamForgeIntegrationUser String integrationUser,
                          IdentifiedUser.GenericFactory identifiedUserFactory,
                          IntegrationUserEnsurer userEnsurer) {
        this.accountCache = accountCache;
        this.integrationUser = integrationUser;
        this.identifiedUserFactory = identifiedUserFactory;
        this.userEnsurer = userEnsurer;
    }

    @Override
    public IdentifiedUser get() {
        // This runs on every get, before the cache lookup, so whatever the ensurer does is
        // finished before the username is resolved.
        userEnsurer.run();
        final AccountState accountState = accountCache.getByUsername(integrationUser);
        Account account = accountState.getAccount();
        return identifiedUserFactory.create(account.getId());
    }

}
