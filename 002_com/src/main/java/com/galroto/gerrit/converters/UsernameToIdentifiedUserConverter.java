/*
 * Resolves a username to an IdentifiedUser through AccountCache, falling back to the user supplied
 * by the injected provider when no account can be found.
 */
package com.galroto.gerrit.converters;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.gerrit.server.IdentifiedUser;
import com.google.gerrit.server.account.AccountCache;
import com.google.gerrit.server.account.AccountState;
import com.google.inject.Inject;
import com.google.inject.Provider;

/**
 * Transforms a username into a {@link IdentifiedUser} object, which
 * contains gerrit information about a registered user on its DB.
 */
public class UsernameToIdentifiedUserConverter implements
    Function<String, IdentifiedUser> {

  private final AccountCache accountCache;
  private final IdentifiedUser.GenericFactory identifiedUserFactory;
  private final Provider<IdentifiedUser> userProvider;

  @Inject
  UsernameToIdentifiedUserConverter(
      final AccountCache accountCache,
      final IdentifiedUser.GenericFactory identifiedUserFactory,
      final Provider<IdentifiedUser> userProvider) {
    this.accountCache = accountCache;
    this.identifiedUserFactory = identifiedUserFactory;
    this.userProvider = userProvider;
  }

  @Override
  public IdentifiedUser apply(String username) {
    // A null or empty name skips the cache lookup entirely and returns the provider's user.
    if (Strings.isNullOrEmpty(username)) {
      return userProvider.get();
    }

    final AccountState accountState =
        accountCache.getByUsername(username);
    // An unknown username also falls back to the provider's user rather than returning null. A
    // found account becomes a new IdentifiedUser built from its account id through the generic
    // factory.
    if (accountState == null) {
      return userProvider.get();
    } else {
      return identifiedUserFactory.create(accountState.getAccount().getId());
    }
  }
}
