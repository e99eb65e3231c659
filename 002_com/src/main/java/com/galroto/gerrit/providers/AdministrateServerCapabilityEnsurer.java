/*
 * Makes sure an account belongs to the site administrators group by inserting a membership row and
 * an audit row into ReviewDb. ensure first checks the account state and returns at once if the
 * group UUID is already among its internal groups. Otherwise, doEnsure rechecks the database,
 * writes both rows and evicts the account from the cache.
 */
package com.galroto.gerrit.providers;

import com.google.gerrit.common.TimeUtil;
import com.google.gerrit.reviewdb.client.Account;
import com.google.gerrit.reviewdb.client.AccountGroup;
import com.google.gerrit.reviewdb.client.AccountGroupMember;
import com.google.gerrit.reviewdb.client.AccountGroupMemberAudit;
import com.google.gerrit.reviewdb.server.AccountGroupMemberAccess;
import com.google.gerrit.reviewdb.server.ReviewDb;
import com.google.gerrit.server.account.AccountCache;
import com.google.gerrit.server.account.AccountState;
import com.google.gwtorm.server.OrmException;
import com.google.gwtorm.server.SchemaFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;
import java.util.Collections;

@Singleton
public class AdministrateServerCapabilityEnsurer {
  private final AccountCache accountCache;
  private final SchemaFactory<ReviewDb> dbFactory;
  private final SiteAdminGroupProvider siteAdminGroupProvider;

  @Inject
  AdministrateServerCapabilityEnsurer(AccountCache accountCache, SchemaFactory<ReviewDb> dbFactory,
                                      SiteAdminGroupProvider siteAdminGroupProvider) {
    this.dbFactory = dbFactory;
    this.accountCache = accountCache;
    this.siteAdminGroupProvider = siteAdminGroupProvider;
  }

  public void ensure(AccountState accountState) {
    // A null group set is treated as "not yet a member".
    if ((accountState.getInternalGroups() != null)
        && accountState.getInternalGroups().contains(siteAdminGroupProvider.getUUID())) {
      return;
    }

    doEnsure(accountState);
  }

  /**
   * Synchronized so that concurrent calls on this singleton cannot both pass the database check
   * and insert the same membership twice.
   */
  private synchronized void doEnsure(AccountState accountState) {
    final Account.Id accountId = accountState.getAccount().getId();
    final AccountGroup.Id groupId = siteAdminGroupProvider.getId();
    final AccountGroupMember.Key key = new AccountGroupMember.Key(accountId, groupId);
    final AccountGroupMember member = new AccountGroupMember(key);

    try (ReviewDb db = dbFactory.open()) {
      final AccountGroupMemberAccess accountGroupMembers = db.accountGroupMembers();

      final AccountGroupMember currentMember = accountGroupMembers.get(key);
      // If a row is already stored under this account and group key, nothing is written.
      if (currentMember != null && currentMember.getKey().equals(key)) {
        return;
      }

      // The audit row is inserted before the membership row. It records the account itself as the
      // one who added it, with the current time.
      db.accountGroupMembersAudit().insert(Collections.singleton(new AccountGroupMemberAudit(member,
                                                                                             accountId, TimeUtil.nowTs())));
      accountGroupMembers.insert(Collections.singleton(member));
      accountCache.evict(member.getAccountId());
    } catch (OrmException | IOException e) {
      // Database and IO failures reach the caller of ensure as an unchecked exception.
      throw new RuntimeException("Cannot add integration user to 'administrateServer' capability",
                                 e);
    }
  }
}
