/*
 * Holds the old-style permissions assigned to one access cluster. Cluster names the levels from
 * none up to admin, each with a string id, and MappedAccess pairs one cluster with a read-only
 * list of OldPermission entries. Each OldPermission stores a category id, a ref pattern and a
 * min/max value pair, and its string form is used both for display and for equality.
 */
package com.galroto.gerrit.mappings.config;

import com.google.gerrit.reviewdb.ApprovalCategory;
import com.google.gerrit.reviewdb.RefRight;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MappedAccess {
  /**
   * Each constant carries the string id returned by id() and toString().
   */
  public enum Cluster {
    NONE("none"), VIEW("scm_view"), COMMIT("scm_commit"), DELETE("scm_delete"),
    ADMIN("scm_admin");

    /**
     * Lists the clusters from most to least privileged.
     */
    public static final List<Cluster> MANAGED = Arrays.asList(ADMIN,
        DELETE,
        COMMIT,
        VIEW,
        NONE);
    private String id;

    private Cluster(String id) {
      this.id = id;
    }

    public String id() {
      return id;
    }

    @Override
    public String toString() {
      return id;
    }
  }

  private final List<OldPermission> oldPermissions;
  private final Cluster cluster;

  public MappedAccess(Cluster id, List<OldPermission> oldPermissions) {
    cluster = id;
    // The list is wrapped unmodifiable, so holders of this object cannot change it, but changes
    // made to the list passed in still show through.
    this.oldPermissions = Collections.unmodifiableList(oldPermissions);
  }

  public Cluster cluster() {
    return cluster;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();

    sb.append(cluster);
    sb.append(":");
    for (int i = 0; i < oldPermissions.size(); i++) {
      if (i > 0) {
        sb.append(",");
      }
      sb.append(oldPermissions.get(i));
    }
    return sb.toString();
  }

  public List<OldPermission> oldPermissions() {
      return oldPermissions;
  }

  public static class OldPermission {
    public static final String DEFAULT_REFS = "refs/*";
    private ApprovalCategory.Id categoryId;
    private RefRight.RefPattern refPattern;
    private short minValue;
    private short maxValue;

    public OldPermission(ApprovalCategory.Id categoryId, int min, int max) {
      this(categoryId, min, max, DEFAULT_REFS);
    }

    public OldPermission(ApprovalCategory.Id categoryId, int min, int max,
                      String pattern) {
      this.categoryId = categoryId;
      refPattern = new RefRight.RefPattern(pattern);
      // Values are narrowed to short, so inputs outside -32768..32767 wrap around; 40000, for
      // example, becomes -25536.
      minValue = (short) min;
      maxValue = (short) max;
    }

    public short minValue() {
      return minValue;
    }

    public short maxValue() {
      return maxValue;
    }

    public ApprovalCategory.Id categoryId() {
      return categoryId;
    }

    public RefRight.RefPattern refPattern() {
      return refPattern;
    }

    @Override
    public String toString() {
      String category = categoryId.get();
      String pattern = refPattern.get();

      return "[" + category + "," + pattern + "," + toString(minValue) + "/" + toString(maxValue) + "]";
    }

    @Override
    public boolean equals(Object other) {
      boolean res;
      try {
        // A null argument or one of another type throws inside the try, and the catch turns that
        // into false.
        res = ((OldPermission) other).toString().equals(toString());
      } catch (Exception ex) {
        res = false;
      }
      return res;
    }

    /**
     * Positive values get a "+" sign, while zero and negative values print as usual: 1 gives "+1",
     * 0 gives "0", -2 gives "-2".
     */
    private String toString(int value) {
      return value > 0 ? "+" + value : Integer.toString(value);
    }

  }

}
