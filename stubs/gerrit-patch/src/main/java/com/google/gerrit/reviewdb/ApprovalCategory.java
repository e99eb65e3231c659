// Stand-in for Gerrit 2.1's reviewdb.ApprovalCategory, which Gerrit 2.14 no longer has. Only the
// members that 003_com's access-right mapping migration calls: the category id, the ids of the
// legacy categories it maps, and the category name.
package com.google.gerrit.reviewdb;

public final class ApprovalCategory {
  public static final Id READ = new Id("READ");
  public static final Id PUSH_HEAD = new Id("pHD");
  public static final Id PUSH_TAG = new Id("pTAG");
  public static final Id OWN = new Id("OWN");
  public static final Id FORGE_IDENTITY = new Id("FORG");
  public static final Id SUBMIT = new Id("SUBM");

  public static class Id {
    private final String id;

    public Id(final String id) {
      this.id = id;
    }

    public String get() {
      return id;
    }
  }

  private final String name;

  public ApprovalCategory(final Id id, final String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
