/*
 * Maps integer access codes to three levels: PUBLIC is 1, GATED is 3 and PRIVATE is 4. The lookup
 * table is filled once when the enum class loads. getAccessLevel returns PRIVATE when the code is
 * absent or not in the table, so code 2 yields PRIVATE.
 */
package com.galroto.gerrit.objects;

import com.google.common.base.Optional;

import java.util.HashMap;
import java.util.Map;

public enum AccessLevel {
  PUBLIC(1),
  GATED(3),
  PRIVATE(4);

  private static final Map<Integer, AccessLevel> VALUES = new HashMap<>();

  static {
    for (AccessLevel access : AccessLevel.class.getEnumConstants()) {
      VALUES.put(access.getValue(), access);
    }
  }

  public static AccessLevel getAccessLevel(Optional<Integer> value) {
    if (!value.isPresent()) {
      return PRIVATE;
    } else {
      final AccessLevel level = VALUES.get(value.get());
      // Unknown values fall back to private instead of failing.
      if (null == level) {
        return PRIVATE;
      }
      return level;
    }
  }

  private final int value;

  private final String levelId;

  public int getValue() {
    return value;
  }

  public String getLevelId() {
    return levelId;
  }

  AccessLevel(int value) {
    this.value = value;
    // The level id is the lower-case constant name, so GATED gives "gated".
    this.levelId = name().toLowerCase();
  }
}
