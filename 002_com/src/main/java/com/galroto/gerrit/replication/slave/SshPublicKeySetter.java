package com.galroto.gerrit.replication.slave;

import com.google.gerrit.common.errors.InvalidSshKeyException;
import com.google.gerrit.reviewdb.client.Account;
import com.google.gerrit.reviewdb.client.AccountSshKey;
import com.google.gerrit.reviewdb.server.ReviewDb;
import com.google.gerrit.server.ssh.SshKeyCache;
import com.google.gwtorm.server.OrmException;
import com.google.gwtorm.server.SchemaFactory;
import com.google.inject.Inject;

import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SshPublicKeySetter {
    private static final Logger LOG
    = LoggerFactory.getLogger(SshPublicKeySetter.class);

    private final SshKeyCache sshKeyCache;
    private final SchemaFactory<ReviewDb> schemaFactory;

    @Inject
    SshPublicKeySetter(
            final SshKeyCache sshKeyCache,
            final SchemaFactory<ReviewDb> schemaFactory) {

        this.sshKeyCache = sshKeyCache;
        this.schemaFactory = schemaFactory;
    }

    /**
     * Stores the key under sequence number 1 for the account, so a second call overwrites the same
     * id. Returns false on database or key-parsing errors instead of throwing.
     */
    boolean set(final Account account,
            final String sshPublicKey) {

        try (ReviewDb db = this.schemaFactory.open()) {
            AccountSshKey.Id keyId =
                        new AccountSshKey.Id(account.getId(), 1);
            // The trim drops leading and trailing whitespace from the configured value before it
            // is parsed.
            final AccountSshKey key = this.sshKeyCache.create(keyId, sshPublicKey.trim());

            db.accountSshKeys().upsert(Collections.singleton(key));

            // clear the cached value for the new key
            this.sshKeyCache.evict(account.getUserName());
            // Eviction happens after the upsert, so the next lookup by username reloads the stored
            // key.
            return true;
        } catch (OrmException | InvalidSshKeyException e) {
            LOG.error(String.format("Cannot set key for user with name: %s", account.getUserName()), e);
            return false;
        }
    }
}
