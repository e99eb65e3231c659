/*
 * Compares a string with the All-Projects name, which is read from the provider on each call. The
 * match is exact and case-sensitive, and a null input throws NullPointerException from equals.
 */
package com.galroto.gerrit.predicates;

import com.google.common.base.Predicate;
import com.google.gerrit.server.config.AllProjectsNameProvider;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class IsAllProjectsName implements Predicate<String> {
  private final AllProjectsNameProvider allProjectsName;

  @Inject
  IsAllProjectsName(AllProjectsNameProvider allProjectsName) {
    this.allProjectsName = allProjectsName;
  }

  @Override
  public boolean apply(String input) {
    return input.equals(allProjectsName.get().get());
  }
}
