/*
 * Contract for reading a user's public SSH keys and for checking whether a given key belongs to
 * that user.
 */
package com.galroto.gerrit.providers;

import com.galroto.gerrit.teamforge.Response;

import java.security.PublicKey;

public interface UserSshKeyGetter {

    Iterable<PublicKey> get(String username);

    Response<Boolean> contains(String username, PublicKey pubKey);
}
