/*
 * Compares a string with the All-Users name, which is fetched from the provider on every call. The
 * match is exact and case-sensitive, and a null input throws NullPointerException from equals.
 */
package com.galroto.gerrit.predicates;

import com.google.common.base.Predicate;
import com.google.gerrit.server.config.AllUsersNameProvider;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class IsAllUsersName implements Predicate<String> {
  private final AllUsersNameProvider allUsersNameProvider;

  @Inject
  IsAllUsersName(AllUsersNameProvider allUsersNameProvider) {
    this.allUsersNameProvider = allUsersNameProvider;
  }

  @Override
  public boolean apply(String input) {
    return input.equals(allUsersNameProvider.get().get());
  }
}
