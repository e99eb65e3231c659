/*
 * Accepts a ref name only when it is non-null, non-empty and begins with refs/meta/, as
 * refs/meta/config does.
 */
package com.galroto.gerrit.predicates;

import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.inject.Singleton;

@Singleton
public class IsMetaRef implements Predicate<String> {
  @Override
  public boolean apply(String ref) {
    return !Strings.isNullOrEmpty(ref) && ref.startsWith("refs/meta/");
  }
}
