/*
 * Turns a Gerrit account attribute into an ORC reviewer holding the account's email and, when a
 * username exists, a link to that user's profile page under the injected TeamForge base URL.
 */
package com.galroto.gerrit.transports.orc;

import com.galroto.gerrit.annotations.TeamForgeUrl;
import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.gerrit.server.data.AccountAttribute;
import com.google.inject.Inject;

/**
 * This class is responsible for converting information about accounts to ORC data structure.
 */
public class AccountAttributeToOrcReviewer implements Function<AccountAttribute, OrcReviewData.Reviewer> {

    private final String tfUrl;

    @Inject
    AccountAttributeToOrcReviewer(@TeamForgeUrl String tfUrl) {
        this.tfUrl = tfUrl;
    }

    @Override
    public OrcReviewData.Reviewer apply(AccountAttribute input) {
        // A null or empty username gives a null link; base X and username jdoe give
        // "X/sf/global/do/viewUser/jdoe".
        return new OrcReviewData.Reviewer(input.email, Strings.isNullOrEmpty(input.username) ?
                null : String.format("%s/sf/global/do/viewUser/%s", tfUrl, input.username));
    }
}
