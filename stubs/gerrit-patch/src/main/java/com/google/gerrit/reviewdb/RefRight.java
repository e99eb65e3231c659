// Stand-in for Gerrit 2.1's reviewdb.RefRight, which Gerrit 2.14 no longer has. Only the ref
// pattern type that 003_com's access-right mapping migration calls.
package com.google.gerrit.reviewdb;

public final class RefRight {
  public static class RefPattern {
    private final String pattern;

    public RefPattern(final String pattern) {
      this.pattern = pattern;
    }

    public String get() {
      return pattern;
    }
  }
}
