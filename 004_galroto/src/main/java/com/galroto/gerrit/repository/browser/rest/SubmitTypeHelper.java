/*
 * Maps a submit type name to the matching SubmitType constant, giving an absent Optional for any
 * string that is not an exact constant name.
 */
package com.galroto.gerrit.repository.browser.rest;

import com.google.common.base.Optional;
import com.google.gerrit.extensions.client.SubmitType;

import java.util.ArrayList;
import java.util.List;

public class SubmitTypeHelper {
  /**
   * Filled once at class load with the name() of each SubmitType constant, in declaration order,
   * so membership checks are exact and case-sensitive.
   */
  public static final List<String> AVAILABLE_TYPES = new ArrayList<String>(SubmitType.class.getEnumConstants().length);
  static {
    for(SubmitType type: SubmitType.class.getEnumConstants()) {
      AVAILABLE_TYPES.add(type.name());
    }
  }

  public Optional<SubmitType> getSubmitType(String type) {
    // Checking the list first keeps valueOf from throwing IllegalArgumentException on unknown
    // names; a null type also falls through to absent.
    if(AVAILABLE_TYPES.contains(type)) {
      return Optional.fromNullable(SubmitType.valueOf(type));
    }

    return Optional.absent();
  }
}
