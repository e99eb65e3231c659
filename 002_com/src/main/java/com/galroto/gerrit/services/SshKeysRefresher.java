/*
 * Synchronizes the account for one username, creating it first when none exists and then updating
 * it through the account updater. The work runs while holding a per-username lock from the same
 * annotated synchronizer factory that UserRefresher uses. Database errors are logged and
 * swallowed, so a run ends normally even when one occurs.
 */
package com.galroto.gerrit.services;

import com.galroto.gerrit.annotations.UserCreationSynchronizerCache;
import com.galroto.gerrit.concurrency.SyncService;
import com.galroto.gerrit.concurrency.SynchronizersFactory;
import com.galroto.gerrit.workers.AccountCreator;
import com.galroto.gerrit.workers.AccountGetter;
import com.galroto.gerrit.workers.AccountUpdater;
import com.google.common.base.Optional;
import com.google.gerrit.reviewdb.client.Account;
import com.google.gwtorm.server.OrmException;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SshKeysRefresher extends SyncService {
  
  private static final Logger LOG =
      LoggerFactory.getLogger(SshKeysRefresher.class);
  
  private final String username;
  private final AccountUpdater userUpdater;
  private final AccountGetter accountGetter;
  private final AccountCreator accountCreator;
  private final SynchronizersFactory userCreationSynchronizerCache;
  
  @Inject
  SshKeysRefresher(AccountUpdater userUpdater, AccountGetter accountGetter,
      AccountCreator accountCreator,
      @UserCreationSynchronizerCache SynchronizersFactory userCreationSynchronizerCache,
      @Assisted String username) {
    this.userUpdater = userUpdater;
    this.accountGetter = accountGetter;
    this.accountCreator = accountCreator;
    this.username = username;
    this.userCreationSynchronizerCache = userCreationSynchronizerCache;
  }

  @Override
  protected void doRun() throws Exception {
    // Holding the lock around the lookup and the creation keeps the existence check and the
    // creation together as one step for any caller that receives the same lock object.
    Object lock = userCreationSynchronizerCache.get(username);
    synchronized (lock) {
      try {
        Account account = getOrCreateAccountId(username);

        // A null account from the creator ends the run without an update.
        if (account == null) {
          return;
        }

        userUpdater.update(account);
      } catch (OrmException e) {
        String msg = String.format(
            "OrmException occurs during SSH key synchronization for user: %s",
            username);
        LOG.error(msg, e);
      }
    }
  }

  /**
   * Returns the existing account, or the creator's result when the getter finds none; that result
   * may be null.
   */
  private Account getOrCreateAccountId(String username) throws OrmException {
    Optional<Account> account = accountGetter.get(username);
    
    if (!account.isPresent()) {
      return accountCreator.create(username);
    }   
    
    return account.get();    
  }

  interface Factory extends SyncService.Factory<SshKeysRefresher> {
  }

}
