package com.galroto.gerrit.workers;

import com.galroto.gerrit.AccountUserUtil;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.google.gerrit.common.TimeUtil;
import com.google.gerrit.reviewdb.client.Account;
import com.google.gerrit.reviewdb.client.AccountExternalId;
import com.google.gerrit.reviewdb.server.ReviewDb;
import com.google.gerrit.server.account.AccountByEmailCache;
import com.google.gerrit.server.account.AccountCache;
import com.google.gerrit.server.auth.AuthUser;
import com.google.gerrit.server.auth.RealmBackend;
import com.google.gerrit.server.auth.UserData;
import com.google.gwtorm.server.OrmException;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class create user account based on the user data from the remote system and push it
 * in the Gerrit database.
 */
@Singleton
public class AccountCreator {
    private static final Logger LOG = LoggerFactory.getLogger(AccountCreator.class);

    private final RealmBackend realmBackend;
    private final Provider<ReviewDb> dbProvider;
    private final AccountByEmailCache byEmailCache;
    private final AccountCache accountCache;

    @Inject
    AccountCreator(final RealmBackend realmBackend,
            final Provider<ReviewDb> dbProvider,
            final AccountByEmailCache byEmailCache,
            final AccountCache accountCache) {
        this.dbProvider = dbProvider;
        this.byEmailCache = byEmailCache;
        this.realmBackend = realmBackend;
        this.accountCache = accountCache;
    }

    /**
     * Creates new user account based on username. All user data will be
     * retrieved using {@link com.google.gerrit.server.auth.RealmBackend} and will be
     * stored locally.
     * @param username username
     * @return new account, or {@code null} if the user data or email is missing
     * @throws OrmException if the account cannot be stored
     */
    public Account create(final String username) throws OrmException {
        ReviewDb db = dbProvider.get();
        // The id is taken from the sequence before the realm lookup, so a null return below leaves
        // this id unused.
        Account.Id newId = new Account.Id(db.nextAccountId());
        AccountExternalId.Key key = AccountUserUtil.newExternalIdKey(username);
        Account account = new Account(newId, TimeUtil.nowTs());
        AccountExternalId accountExternalId = new AccountExternalId(newId, key);
        AuthUser user = new AuthUser(AccountUserUtil.newAuthUserUUID(username), username);
        UserData userData = realmBackend.getUserData(user);
        // Callers must handle null; missing data is logged, not thrown.
        if (userData == null) {
            LOG.error("Cannot find data for user {} in realm backend.", username);
            return null;
        }
        // An email is required because it becomes both the external id's address and the preferred
        // email.
        if (Strings.isNullOrEmpty(userData.getEmailAddress())) {
            LOG.error("Cannot create user user {} without email.", username);
            return null;
        }
        accountExternalId.setEmailAddress(userData.getEmailAddress());
        account.setPreferredEmail(userData.getEmailAddress());
        AccountExternalId.Key userNameKey = AccountUserUtil.newSchemeIdKey(username);
        // A second external id built from newSchemeIdKey; both ids are inserted together below.
        AccountExternalId userNameId = new AccountExternalId(newId, userNameKey);
        account.setUserName(username);
        // Inserted through the ReviewDb from the provider; this method opens no transaction of its
        // own.
        db.accounts().insert(Collections.singleton(account));
        db.accountExternalIds().insert(Sets.newHashSet(accountExternalId, userNameId));
        // Evicted so that later lookups by email or username load the new account.
        byEmailCache.evict(account.getPreferredEmail());
        accountCache.evictByUsername(username);
        return account;
    }
}
