/*
 * Strategy that returns the set of Gerrit group UUIDs a TeamForge username belongs to.
 */
package com.galroto.gerrit.providers;

import com.google.gerrit.reviewdb.client.AccountGroup;

import java.util.Set;

public interface TeamForgeGroupMembershipProvider {

    Set<AccountGroup.UUID> get(String username);

}
