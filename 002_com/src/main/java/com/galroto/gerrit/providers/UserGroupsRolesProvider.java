/*
 * Contract that maps a username to Gerrit account group UUIDs, returned as an Optional.
 */
package com.galroto.gerrit.providers;

import com.google.common.base.Optional;
import com.google.gerrit.reviewdb.client.AccountGroup;

public interface UserGroupsRolesProvider {

    Optional<Iterable<AccountGroup.UUID>> get(String username);
}
