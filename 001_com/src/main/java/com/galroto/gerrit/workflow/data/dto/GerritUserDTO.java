/*
 * Wraps a Gerrit account id as a UserDTO. The IdentifiedUser is created through the factory on the
 * first name or group lookup and is then reused. A null account id makes both lookups return null
 * without calling the factory. Groups are the user's known effective group UUIDs as strings,
 * computed once and cached.
 */
package com.galroto.gerrit.workflow.data.dto;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.gerrit.reviewdb.client.Account;
import com.google.gerrit.reviewdb.client.AccountGroup;
import com.google.gerrit.server.IdentifiedUser;
import com.google.gerrit.server.account.GroupMembership;

public class GerritUserDTO extends UserDTO {
  /**
   * Converts a group UUID to its string form so that groups can be compared with plain names from
   * the configuration.
   */
  private static final Function<AccountGroup.UUID, String> UUIDTOSTRING = new Function<AccountGroup.UUID, String>() {
    @Override
    public String apply(AccountGroup.UUID input) {
      return input.get();
    }
  };

  private Account.Id userId;
  private IdentifiedUser.GenericFactory userFactory;
  private IdentifiedUser user;

  public GerritUserDTO(Account.Id userId, IdentifiedUser.GenericFactory userFactory) {
    this.userId = userId;
    this.userFactory = userFactory;
  }

  @Override
  public ImmutableSet<String> getGroups() {
    if (userId == null) {
      // Returns null rather than an empty set; this is checked before the cache is consulted.
      return null;
    }
    if (groups == null) {
      GroupMembership membership = getUser().getEffectiveGroups();
      groups = ImmutableSet.copyOf(Iterables.transform(membership.getKnownGroups(), UUIDTOSTRING));
    }
    return groups;
  }


  @Override
  public String getName() {
    if (userId == null)
      return null;
    return getUser().getUserName();
  }

  private IdentifiedUser getUser() {
    if (user == null) {
      user = userFactory.create(userId);
    }
    return user;
  }
}
