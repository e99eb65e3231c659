package com.galroto.gerrit.workers;

import com.google.common.base.Optional;
import com.google.gerrit.reviewdb.client.Account;
import com.google.gerrit.server.account.AccountCache;
import com.google.gerrit.server.account.AccountState;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * Utility class to get account from local Gerrit DB
 *
 */
@Singleton
public class AccountGetter {
    private final AccountCache accountCache;

    @Inject
    public AccountGetter(final AccountCache accountCache) {
        this.accountCache = accountCache;
    }

    /**
     * Gets account from local database by username
     * @param username username
     * @return account or {@link com.google.common.base.Optional#absent} if
     * account does not exist
     */
    public Optional<Account> get(final String username) {
        AccountState accountState = accountCache.getByUsername(username);
        // The cache returns null for an unknown username; that becomes absent, so callers never
        // see null.
        if (accountState == null) {
            return Optional.absent();
        }
        return Optional.of(accountState.getAccount());
    }
}
