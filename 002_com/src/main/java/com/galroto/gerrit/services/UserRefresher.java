/*
 * Refreshes one user's account under a per-username lock. It drops that user from the plugin's
 * user cache, looks the account up in the account cache by username, creates it when none is
 * found, and passes it to the account updater. A missing account or a false result from the
 * updater is logged as a failed update, and the run throws for neither.
 */
package com.galroto.gerrit.services;

import com.galroto.gerrit.annotations.UserCreationSynchronizerCache;
import com.galroto.gerrit.caches.UserCacheMantainer;
import com.galroto.gerrit.concurrency.SyncService;
import com.galroto.gerrit.concurrency.SynchronizersFactory;
import com.galroto.gerrit.workers.AccountCreator;
import com.galroto.gerrit.workers.AccountUpdater;
import com.google.gerrit.reviewdb.client.Account;
import com.google.gerrit.server.account.AccountCache;
import com.google.gerrit.server.account.AccountState;
import com.google.gwtorm.server.OrmException;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class UserRefresher extends SyncService {
  private static final Logger LOG = LoggerFactory
      .getLogger(UserRefresher.class);
  
  private final String username;
  private final AccountCache accountCache;
  private final AccountCreator accountCreator;
  private final AccountUpdater accountUpdater;
  private final UserCacheMantainer userCacheMantainer;
  private final SynchronizersFactory userCreationSynchronizerCache;
  
  @Inject
  UserRefresher(AccountCache accountCache,
      AccountCreator accountCreator,  AccountUpdater accountUpdater,
      UserCacheMantainer userCacheMantainer,
      @UserCreationSynchronizerCache SynchronizersFactory userCreationSynchronizerCache,
      @Assisted String username) {
    this.username = username;
    this.accountUpdater = accountUpdater;
    this.accountCache = accountCache;
    this.accountCreator = accountCreator;
    this.userCacheMantainer = userCacheMantainer;
    this.userCreationSynchronizerCache = userCreationSynchronizerCache;
  }

  @Override
  protected void doRun() throws Exception {
    // The lock comes from the same annotated synchronizer factory as in SshKeysRefresher and is
    // keyed by username.
    Object lock = userCreationSynchronizerCache.get(username);
    
    synchronized (lock) {
      userCacheMantainer.invalidate(username);      
      Account account = getAccount();
      LOG.info("Updating user: {}", username);
      // The null check comes first, so update is never called with a null account.
      if (account == null || !accountUpdater.update(account)) {
        LOG.error("Update failed for user {}", username);
      } else {
        LOG.info("Updating user: {} DONE", username);
      }
    }
  }

  private Account getAccount() {
    AccountState state = accountCache.getByUsername(username);

    // A null state means the account cache holds no account for this username. If creation then
    // fails with OrmException, null is returned, and doRun reports it as a failed update.
    if (state == null) {
      try {
        return accountCreator.create(username);
      } catch (OrmException e) {
        LOG.error(
            "Cannot create account with username: {}. Probably one already exists.",
            username);
        return null;
      }
    }

    return state.getAccount();
  }

  interface Factory extends SyncService.Factory<UserRefresher> {
  }
}
