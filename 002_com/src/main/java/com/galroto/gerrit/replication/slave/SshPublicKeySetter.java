package com.galroto.gerrit.replication.slave;

import com.google.gerrit.common.errors.InvalidSshKeyException;
import com.google.gerrit.reviewdb.client.Account;
import com.google.gerrit.reviewdb.client.AccountSshKey;
import com.google.gerrit.server.account.VersionedAuthorizedKeys;
import com.google.gerrit.server.ssh.SshKeyCache;
import com.google.inject.Inject;

import java.io.IOException;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SshPublicKeySetter {
    private static final Logger LOG
    = LoggerFactory.getLogger(SshPublicKeySetter.class);

    private final SshKeyCache sshKeyCache;
    private final VersionedAuthorizedKeys.Accessor authorizedKeys;

    @Inject
    SshPublicKeySetter(
            final SshKeyCache sshKeyCache,
            final VersionedAuthorizedKeys.Accessor authorizedKeys) {

        this.sshKeyCache = sshKeyCache;
        this.authorizedKeys = authorizedKeys;
    }

    /**
     * Replaces the account's keys with this one, so a second call overwrites it. Returns false on
     * storage or key-parsing errors instead of throwing.
     */
    boolean set(final Account account,
            final String sshPublicKey) {

        try {
            // The account's keys are stored in All-Users; the ones it had are replaced.
            for (AccountSshKey old : this.authorizedKeys.getKeys(account.getId())) {
                this.authorizedKeys.deleteKey(account.getId(), old.getKey().get());
            }
            // The trim drops leading and trailing whitespace from the configured value before it
            // is parsed.
            this.authorizedKeys.addKey(account.getId(), sshPublicKey.trim());

            // clear the cached value for the new key
            this.sshKeyCache.evict(account.getUserName());
            // Eviction happens after the keys are stored, so the next lookup by username reloads
            // them.
            return true;
        } catch (IOException | ConfigInvalidException | InvalidSshKeyException e) {
            LOG.error(String.format("Cannot set key for user with name: %s", account.getUserName()), e);
            return false;
        }
    }
}
