/*
 * Refreshes a single user's SSH keys in Gerrit. Under the lock object that the synchronizer
 * factory returns for the username, it looks the account up, creates it when absent, and passes
 * the account to AccountUpdater.update. Database errors from these steps are logged and swallowed,
 * while any other exception leaves doRun.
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

/**
 * Update TF SSH keys stored in Gerrit. 
 * The work for a user is synchronized on a per-username lock taken from
 * the UserCreationSynchronizerCache.
 * 
 */
class SshKeysRefresher extends SyncService {
    private static final Logger LOG = LoggerFactory
            .getLogger(SshKeysRefresher.class);
    private final String username;
    private final AccountUpdater userUpdater;
    private final AccountGetter accountGetter;
    private final AccountCreator accountCreator;
    private final SynchronizersFactory userCreationSynchronizerCache;

    @Inject
    SshKeysRefresher(AccountUpdater sshKeysUpdater, AccountGetter accountGetter,
            AccountCreator accountCreator,
            @UserCreationSynchronizerCache SynchronizersFactory userCreationSynchronizerCache,
            @Assisted String username) {
        this.userUpdater = sshKeysUpdater;
        this.accountGetter = accountGetter;
        this.accountCreator = accountCreator;
        this.username = username;
        this.userCreationSynchronizerCache = userCreationSynchronizerCache;
    }

    @Override
    protected void doRun() throws Exception {
        // Lookup, creation and update all run inside this block, so code that synchronizes on the
        // same object for this name cannot run between the absence check and the account creation.
        Object lock = this.userCreationSynchronizerCache.get(this.username);
        synchronized (lock) {
            Account account;
            try {
                account = getOrCreateAccountId(this.username);
                // A null here ends the run with no update and no log entry; a found account is
                // never null, so only creation can lead here.
                if (account == null) {
                    return;
                }

                this.userUpdater.update(account);
            } catch (OrmException e) {
                String msg = String.format("OrmException occurs during SSH key synchronization for user: %s", this.username);
                LOG.error(msg, e);
            }
        }
    }

    private Account getOrCreateAccountId(String username) throws OrmException {
        Optional<Account> account = this.accountGetter.get(username);
        // Creation happens inline, so a username unknown to Gerrit gets an account and then its
        // keys in the same run.
        if (!account.isPresent()) {
            // create new account on the fly
            return this.accountCreator.create(username);
        }
        return account.get();
    }

    interface Factory extends SyncService.Factory<SshKeysRefresher> {
    }
}
