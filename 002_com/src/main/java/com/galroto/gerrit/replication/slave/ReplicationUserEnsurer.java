/*
 * Makes sure the account named "gerrit" exists, holds the administrate-server capability, and
 * carries the SSH public key that the SCM SOAP service's external system lists among its adapter
 * parameters. ensure looks the account up in the account cache and calls createUser only when it
 * is missing. It then reads the account again, grants admin rights, fetches the external system
 * and scans the adapter parameter names for "PublicKey". The matching value goes to
 * SshPublicKeySetter. Each way these steps can stop is reported as a Status value; no try block
 * wraps the admin-rights step or the SOAP call.
 */
package com.galroto.gerrit.replication.slave;

import com.galroto.ce.soap60.types.SoapNamedValues;
import com.galroto.ce.soap60.webservices.scm.ExternalSystemSoapDO;
import com.galroto.gerrit.AccountUserUtil;
import com.galroto.gerrit.providers.AdministrateServerCapabilityEnsurer;
import com.galroto.gerrit.providers.IntegrationUserEnsurer;
import com.galroto.gerrit.teamforge.Response;
import com.galroto.gerrit.teamforge.ScmSoap;
import com.google.common.base.Strings;
import com.google.gerrit.server.account.AccountCache;
import com.google.gerrit.server.account.AccountException;
import com.google.gerrit.server.account.AccountManager;
import com.google.gerrit.server.account.AccountState;
import com.google.gerrit.server.auth.AuthUser;
import com.google.gerrit.server.auth.UserData;
import com.google.inject.Inject;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is created to ensure that there is a valid replication user account and
 * public key set.
 */
class ReplicationUserEnsurer {
    private static final Logger LOG
            = LoggerFactory.getLogger(ReplicationUserEnsurer.class);

    /**
     * Outcome of ensure. SlaveLifecycleListener treats every value other than SUCCESS as a failure
     * and passes its name to GerritKiller.
     */
    static enum Status {
        SUCCESS,
        ACCOUNT_CREATION_FAILED,
        PUB_KEY_READ_FAILED,
        NO_PUBLIC_KEY,
        SET_PULBIC_KEY_FAILED,
    }

    private final ScmSoap scmSoap;
    private final AccountCache accountCache;
    private final AccountManager accountManager;
    private final SshPublicKeySetter pubKeySetter;
    private final AdministrateServerCapabilityEnsurer adminRightsEnsurer;

    @Inject
    ReplicationUserEnsurer(
        ScmSoap scmSoap,
        AccountCache accountCache,
        AccountManager accountManager,
        SshPublicKeySetter pubKeySetter,
        AdministrateServerCapabilityEnsurer adminRightsEnsurer) {
        this.scmSoap = scmSoap;
        this.accountCache = accountCache;
        this.pubKeySetter = pubKeySetter;
        this.accountManager = accountManager;
        this.adminRightsEnsurer = adminRightsEnsurer;
    }

    Status ensure() {
        AccountState account = accountCache.getByUsername("gerrit");

        if (account == null) {
            LOG.info("Creating account for TeamForge Replication User: {}",
                    "gerrit");
            try {
                createUser();
            } catch (IOException | AccountException e) {
                LOG.error("Cannot create account for TeamForge Replication User", e);
                return Status.ACCOUNT_CREATION_FAILED;
            }
        }

        // The account is read again so that on the creation path it refers to the entry createUser
        // just made; otherwise it would still be the null from the first lookup.
        account = accountCache.getByUsername("gerrit");
        adminRightsEnsurer.ensure(account);

        Response<ExternalSystemSoapDO> externalSystemResp = scmSoap.getExternalSystem();

        // An absent payload means the external system could not be read, so it is reported as
        // PUB_KEY_READ_FAILED rather than NO_PUBLIC_KEY.
        if (!externalSystemResp.payload().isPresent()) {
            return Status.PUB_KEY_READ_FAILED;
        }

        SoapNamedValues adapterParams = externalSystemResp.payload().get().getAdapterParams();
        if (adapterParams == null ) {
            return Status.NO_PUBLIC_KEY;
        }

        String[] names = adapterParams.getNames();

        // Names and values are parallel arrays, so the value for names[i] is values[i]. Only the
        // first "PublicKey" entry is used, because both of its branches return. For example, names
        // {"Host", "PublicKey"} take the key from values[1].
        for (int i = 0; i < names.length; i++) {
            if ("PublicKey".equals(names[i])) {
                String pubKey = adapterParams.getValues()[i];

                if (Strings.isNullOrEmpty(pubKey)) {
                    return Status.NO_PUBLIC_KEY;
                }

                LOG.info("Setting public key for replication user");
                if (!pubKeySetter.set(account.getAccount(), pubKey)) {
                    return Status.SET_PULBIC_KEY_FAILED;

                } else {
                    return Status.SUCCESS;
                }
            }
        }

        // Reached when no name equals "PublicKey", which includes an empty names array.
        return Status.NO_PUBLIC_KEY;
    }

    /**
     * Builds a domain user for "gerrit" and gives it a display name and an external id from that
     * user's UUID. Passing the resulting request to AccountManager.authenticate is what creates
     * the account for that external id.
     */
    private void createUser() throws IOException, AccountException {
        AuthUser user = IntegrationUserEnsurer.createDomainUser(
                "gerrit",
                "gerrit");

        UserData.Builder builder = new UserData.Builder("gerrit");
        builder.setDisplayName("TeamForge Replication User");
        builder.setExternalId(user.getUUID().uuid());

        accountManager.authenticate(AccountUserUtil.newAuthRequest(user, builder.build()));
    }
}
