/*
 * Creates a new account for a subject name from data held by the realm backend. A fresh account id
 * is drawn from the database, and then the backend is asked for the user's data. Only when that
 * data has a non-empty email are the account and two external ids inserted: one keyed by the
 * subject name and one keyed by the username the backend reports. Afterwards the by-email and
 * by-username cache entries are evicted so that later lookups read the new rows.
 */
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
 * Creates TeamForge Account using subject name against TeamForge realm
 * backend and associates it with provided external identifier
 *
 */
@Singleton
public class AccountCreator {

  private final static Logger LOG = LoggerFactory.getLogger(AccountCreator.class);

  private final RealmBackend realmBackend;
  private final Provider<ReviewDb> dbProvider;
  private final AccountByEmailCache byEmailCache;
  private final AccountCache accountCache;

  @Inject
  AccountCreator(RealmBackend realmBackend,
      Provider<ReviewDb> dbProvider, AccountByEmailCache byEmailCache,
      AccountCache accountCache) {
    this.dbProvider = dbProvider;
    this.byEmailCache = byEmailCache;
    this.realmBackend = realmBackend;
    this.accountCache = accountCache;
  }

  /**
   * Returns the account registered in database, or null if the realm backend
   * has no data or no email for the user
   */
  public Account create(String subjectName) throws OrmException {
    ReviewDb db = dbProvider.get();
    // The id is taken from the database before the realm lookup, so a call that returns null has
    // still drawn one id.
    Account.Id newId = new Account.Id(db.nextAccountId());
    AccountExternalId.Key key =
        AccountUserUtil.newExternalIdKey(subjectName);
    Account account = new Account(newId, TimeUtil.nowTs());
    AccountExternalId accountExternalId = new AccountExternalId(newId, key);
    AuthUser user = new AuthUser(AccountUserUtil.newAuthUserUUID(subjectName),
        subjectName);
    UserData userData = realmBackend.getUserData(user);
    if (userData == null) {
      LOG.error("Cannot find data for user {} in realm backend.",
          subjectName);
      return null;
    }
    if (Strings.isNullOrEmpty(userData.getEmailAddress())) {
      LOG.error("Cannot create user user {} without email.", subjectName);
      return null;
    }
    // The same backend email is stored on the external id and as the account's preferred email,
    // and it is the key evicted from the by-email cache below.
    accountExternalId.setEmailAddress(userData.getEmailAddress());
    account.setPreferredEmail(userData.getEmailAddress());

    // From here the backend's username replaces the subject name, so the account's username and
    // the second external id key may differ from the name the caller passed.
    subjectName = userData.getUsername();
    AccountExternalId.Key userNameKey =
        AccountUserUtil.newSchemeIdKey(subjectName);
    AccountExternalId userNameId =
        new AccountExternalId(newId, userNameKey);
    account.setUserName(subjectName);

    // The account row is inserted before its external ids, and both external ids are written in
    // one insert call.
    db.accounts().insert(Collections.singleton(account));
    db.accountExternalIds().insert(
        Sets.newHashSet(accountExternalId, userNameId));
    // Eviction comes after both inserts, so any cached entry for this email or username is dropped
    // and the next read loads from the database.
    byEmailCache.evict(account.getPreferredEmail());
    accountCache.evictByUsername(subjectName);
    return account;
  }

}
