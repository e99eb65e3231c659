package com.galroto.gerrit;

import com.google.gerrit.reviewdb.client.AccountExternalId;
import com.google.gerrit.server.account.AuthRequest;
import com.google.gerrit.server.account.ExternalId;
import com.google.gerrit.server.auth.AuthUser;
import com.google.gerrit.server.auth.UserData;

/**
 * External ids and auth UUIDs use the "teamforge" scheme so Gerrit accounts map to TeamForge
 * usernames. newSchemeIdKey instead uses Gerrit's username scheme.
 */
public final class AccountUserUtil {
    /**
     * Create a new {@link AccountExternalId.Key} for {@code userName}.
     * @param username the username
     * @return the new external id key for the Authentication configuration
     */
    public static AccountExternalId.Key newExternalIdKey(String username) {
        return new AccountExternalId.Key("teamforge", username);
    }

    /**
     * Create a new {@link AccountExternalId.Key} for the Scheme {@link
     * AccountExternalId#SCHEME_USERNAME} and with this {@code username}.
     * @param username the username
     * @return a {@link AccountExternalId.Key}
     */
    public static AccountExternalId.Key newSchemeIdKey(String username) {
        return new AccountExternalId.Key(AccountExternalId.SCHEME_USERNAME, username);
    }

    /**
     * Create a new {@link AuthUser.UUID} for the {@code username}.
     * @param username the username
     * @return a new {@link AuthUser.UUID}
     */
    public static AuthUser.UUID newAuthUserUUID(String username) {
        return AuthUser.UUID.create("teamforge:" + username);
    }

    /**
     * Create the {@link AuthRequest} with which Gerrit's account manager gets or creates the
     * account of {@code user}, carrying {@code data} when it creates it.
     * @param user the authenticated user
     * @param data the user's data, or {@code null}
     * @return the request for the user's external id
     */
    public static AuthRequest newAuthRequest(AuthUser user, UserData data) {
        AuthRequest who = new AuthRequest(ExternalId.Key.parse(user.getUUID().uuid()));
        who.setUserName(user.getUsername());
        if (data != null) {
            who.setDisplayName(data.getDisplayName());
            who.setEmailAddress(data.getEmailAddress());
        }
        return who;
    }

    private AccountUserUtil() {}
}
