/*
 * Refreshes a local Gerrit account from TeamForge user data. It first drops cached credentials,
 * then fetches the user over SOAP and copies the full name and any non-empty email onto the
 * account row. Next it aligns the email on the username-keyed external id. It then replaces the
 * account's "mailto:" identities with the user's alternate emails through AccountManager and
 * evicts the account caches. Most failures are logged and reported as a false result; failures
 * while removing old emails are only warned about.
 */
package com.galroto.gerrit.workers;

import com.galroto.ce.soap60.webservices.cemain.UserSoapDO;
import com.galroto.gerrit.AccountUserUtil;
import com.galroto.gerrit.caches.CredentialsCache;
import com.galroto.gerrit.teamforge.Response;
import com.galroto.gerrit.teamforge.UserSoap;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.google.gerrit.reviewdb.client.Account;
import com.google.gerrit.reviewdb.client.AccountExternalId;
import com.google.gerrit.reviewdb.server.ReviewDb;
import com.google.gerrit.server.account.AccountByEmailCache;
import com.google.gerrit.server.account.AccountCache;
import com.google.gerrit.server.account.AccountException;
import com.google.gerrit.server.account.AccountManager;
import com.google.gerrit.server.account.AuthRequest;
import com.google.gerrit.server.account.ExternalId;
import com.google.gwtorm.server.OrmException;
import com.google.gwtorm.server.ResultSet;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class used to update user accounts from local Gerrit DB
 * with data from TeamForge
 */
@Singleton
public class AccountUpdater {
    private static final Logger LOG = LoggerFactory.getLogger(AccountUpdater.class);

    private final UserSoap userSoap;

    private final AccountCache accountCache;

    private final Provider<ReviewDb> dbProvider;
    private final AccountByEmailCache byEmailCache;
    private final CredentialsCache credentialsCache;
    private final Provider<AccountManager> accountManagerProvider;

    @Inject
    AccountUpdater(final UserSoap userSoap,
            final AccountCache accountCache,
            final Provider<ReviewDb> dbProvider,
            final AccountByEmailCache byEmailCache,
            final CredentialsCache credentialsCache,
            final Provider<AccountManager> accountManagerProvider) {
        this.userSoap = userSoap;
        this.dbProvider = dbProvider;
        this.accountCache = accountCache;
        this.credentialsCache = credentialsCache;
        this.accountManagerProvider = accountManagerProvider;
        this.byEmailCache = byEmailCache;
    }

    /**
     * Updates account in local database with data from remote system
     * @param account basic account data
     * @return {@code true} if account has been successfully updated, otherwise
     * it will return {@code false}
     */
    public boolean update(final Account account) {
        final String username = account.getUserName();
        // Invalidated before the remote lookup, so the next credential check for this user is not
        // served from the old cache entry.
        credentialsCache.invalidate(username);
        Response<UserSoapDO> userDataResp = userSoap.getUserData(username);
        // An absent payload returns false before anything in the database changes.
        if (!userDataResp.payload().isPresent()) {
            LOG.error("Cannot get data for user {} from TeamForge.", account);
            return false;
        }
        UserSoapDO userData = userDataResp.payload().get();
        account.setFullName(userData.getFullName());
        // A null or empty remote email keeps the existing preferred email. The full name is copied
        // whatever its value.
        if (!Strings.isNullOrEmpty(userData.getEmail())) {
            account.setPreferredEmail(userData.getEmail());
        }
        try {
            dbProvider.get().accounts().update(Arrays.asList(account));
        } catch (OrmException e) {
            String msg = String.format("Error occurred while updating user: %s", account);
            LOG.error(msg, e);
            return false;
        }
        // Reached only after the account row is written; the external-id result becomes the
        // overall result.
        return updateAccountExternalId(account, userData);
    }

    /**
     * Looks up the external id built from the username. If none exists, it returns true without
     * touching emails or caches. A failed lookup or a failed email update returns false at once.
     */
    private boolean updateAccountExternalId(final Account account, final UserSoapDO userData) {
        boolean result = true;
        AccountExternalId id = null;
        ReviewDb db = dbProvider.get();
        final AccountExternalId.Key key = AccountUserUtil.newExternalIdKey(account.getUserName());
        try {
            id = db.accountExternalIds().get(key);
        } catch (OrmException e) {
            String msg = String.format("Error occurred while getting identity: %s", key.get());
            LOG.error(msg, e);
            return false;
        }
        if (id != null) {
            // The old address is captured before it is overwritten, so both old and new addresses
            // can be evicted from the by-email cache.
            String oldEmail = id.getEmailAddress();
            if (!Strings.isNullOrEmpty(userData.getEmail())
                    && !userData.getEmail().equalsIgnoreCase(id.getEmailAddress())) {
                id.setEmailAddress(userData.getEmail());
                try {
                    db.accountExternalIds().update(Collections.singleton(id));
                } catch (OrmException e) {
                    String msg = String.format("Error occurred while updating identity: %s", key.get());
                    LOG.error(msg, e);
                    return false;
                }
                byEmailCache.evict(oldEmail);
                byEmailCache.evict(userData.getEmail());
            }
            // Runs even when the primary email did not change. Its false result can only stay
            // false, because the eviction below can set result to false but never back to true.
            result = propagateAlternativeEmails(account, userData, id, db);
            try {
                // Evicted by account id and then by username whether or not the email steps
                // succeeded.
                accountCache.evict(id.getAccountId());
            } catch (IOException e) {
                LOG.error(String.format("Cannot evict account of user: %s", account.getUserName()), e);
                result = false;
            }
            accountCache.evictByUsername(account.getUserName());
        }
        return result;
    }

    /**
     * Unlinks all existing "mailto:" identities first, then links each non-empty alternate email.
     * The first link failure returns false, so any alternates not yet processed are left unlinked.
     */
    private boolean propagateAlternativeEmails(final Account account, final UserSoapDO data, final AccountExternalId id, final ReviewDb db) {
        AccountManager accountManager = accountManagerProvider.get();
        removeOldEmails(account, id, db, accountManager);
        // Collected into a set, so duplicates are linked once. For example, two equal alternates
        // plus one null give two entries, and the null is skipped below.
        Set<String> altEmails = getUserEmails(data);
        for (String altEmail: altEmails) {
            if (Strings.isNullOrEmpty(altEmail)) {
                continue;
            }
            // The external id key is the "mailto:" scheme followed by the address, matching the
            // prefix that removeOldEmails looks for.
            AuthRequest who = new AuthRequest(ExternalId.Key.parse("mailto:" + altEmail));
            who.setEmailAddress(altEmail);
            try {
                accountManager.link(account.getId(), who);
            } catch (AccountException e) {
                logError(account, altEmail, e);
                return false;
            } catch (OrmException | IOException | ConfigInvalidException e) {
                logError(account, altEmail, e);
                return false;
            }
        }
        return true;
    }

    /**
     * Errors here never stop the update. A failed unlink or a failed listing is logged as a
     * warning, and linking the new emails still proceeds.
     */
    private void removeOldEmails(final Account account, final AccountExternalId id, final ReviewDb db, final AccountManager accountManager) {
        try {
            ResultSet<AccountExternalId> externalIds = db.accountExternalIds().byAccount(id.getAccountId());
            for (AccountExternalId externalId : externalIds) {
                String extId = externalId.getExternalId();
                // Only "mailto:" identities are removed; ids of any other scheme stay linked to
                // the account.
                if (extId.startsWith("mailto:")) {
                    AuthRequest who = new AuthRequest(ExternalId.Key.parse(extId));
                    who.setEmailAddress(externalId.getEmailAddress());
                    try {
                        accountManager.unlink(account.getId(), who);
                    } catch (AccountException | IOException | ConfigInvalidException e) {
                        String msg = String.format("Cannot remove email address %s from user %s account",
                                externalId.getEmailAddress(), account.getUserName());
                        LOG.warn(msg, e);
                    }
                }
            }
        } catch (OrmException e) {
            String msg = String.format("Cannot get list of external ids for user: %s",
                    account.getUserName());
            LOG.warn(msg, e);
        }
    }

    /**
     * HashSet accepts null, so missing alternate emails collapse into a single null entry.
     */
    private Set<String> getUserEmails(final UserSoapDO data) {
        return Sets.newHashSet(
                data.getAlternateEmail1(), data.getAlternateEmail2(), data.getAlternateEmail3());
    }

    private void logError(final Account account, final String altEmail,
            final Exception e) {
        String msg = String
                .format("Error occurred while adding alternative email %s to user %s. Will continue with other email addresses if there any",
                        altEmail, account.getUserName());
        LOG.warn(msg, e);
    }
}
