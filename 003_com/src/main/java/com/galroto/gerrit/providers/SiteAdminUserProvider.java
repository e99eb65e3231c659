/*
 * Creates an IdentifiedUser for one fixed account id; each call to get builds a new instance.
 */
package com.galroto.gerrit.providers;

import com.google.gerrit.reviewdb.client.Account;
import com.google.gerrit.server.IdentifiedUser;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class SiteAdminUserProvider {
    /**
     * Fixed account id that get wraps in an Account.Id.
     */
    private static final int SITE_ADMIN_ACCOUNT_ID  = 1000000;
    private final IdentifiedUser.GenericFactory identifiedUserFactory;

    @Inject
    SiteAdminUserProvider(IdentifiedUser.GenericFactory identifiedUserFactory) {
        this.identifiedUserFactory = identifiedUserFactory;
    }

    public IdentifiedUser get() {
        return identifiedUserFactory.create(new Account.Id(SITE_ADMIN_ACCOUNT_ID));
    }
}
