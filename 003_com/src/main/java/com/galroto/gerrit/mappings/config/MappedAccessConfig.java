/*
 * Builds, for one repository category, the list of MappedAccess entries per cluster together with
 * a keep-rights flag. The constructor goes through the clusters from admin down to none and adds a
 * MappedAccess only for clusters that have at least one old permission. The results are kept both
 * in that order and in a map keyed by cluster, and a null flag falls back to keeping rights.
 */
package com.galroto.gerrit.mappings.config;

import com.galroto.gerrit.mappings.config.MappedAccess.Cluster;
import com.google.gerrit.reviewdb.ApprovalCategory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;

public class MappedAccessConfig {
  private static final boolean DEFAULT_KEEP_RIGHTS_ADDED_IN_GERRIT = true;
  /**
   * Category ids the mapping treats as managed: the built-in access categories plus the
   * code-review and verify labels.
   */
  public static final List<ApprovalCategory.Id> MANAGED_CATEGORIES = Arrays.asList(ApprovalCategory.READ
      , ApprovalCategory.PUSH_HEAD
      , ApprovalCategory.PUSH_TAG
      , ApprovalCategory.OWN
      , ApprovalCategory.FORGE_IDENTITY
      , ApprovalCategory.SUBMIT
      , new ApprovalCategory.Id("CRVW")
      , new ApprovalCategory.Id("VRIF"));

  public static List<ApprovalCategory.Id> LEGACY_CATEGORIES = Arrays.asList(ApprovalCategory.READ,
      ApprovalCategory.PUSH_HEAD
      , ApprovalCategory.PUSH_TAG
      , ApprovalCategory.OWN);

  private List<MappedAccess> mappingsSequence = new ArrayList<MappedAccess>();
  private Map<Cluster, MappedAccess> mappingsDictionary = new HashMap<Cluster, MappedAccess>();
  private final boolean keepRightsAddedInGerrit;

  public MappedAccessConfig(Map<Cluster, List<MappedAccess.OldPermission>> contents, Boolean keepRightsAddedInGerrit) {

    // A null flag, as the one-argument constructor passes, means true.
    this.keepRightsAddedInGerrit = keepRightsAddedInGerrit == null ? DEFAULT_KEEP_RIGHTS_ADDED_IN_GERRIT : keepRightsAddedInGerrit;
    Cluster[] values = Cluster.values();
    // The enum declares NONE first, so reversing the values visits ADMIN, DELETE, COMMIT, VIEW and
    // NONE, the same order as Cluster.MANAGED.
    ArrayUtils.reverse(values);
    for (Cluster cluster : values) {
      add(mappedAccessFor(cluster, contents));
    }
  }

  public MappedAccessConfig(Map<Cluster, List<MappedAccess.OldPermission>> contents) {
    this(contents, null);
  }


  /**
   * A null entry, from a cluster without permissions, is skipped, so neither collection gets a
   * placeholder.
   */
  private void add(MappedAccess mappedAccess) {
    if (mappedAccess != null) {
      mappingsSequence.add(mappedAccess);
      mappingsDictionary.put(mappedAccess.cluster(), mappedAccess);
    }
  }

  private MappedAccess mappedAccessFor(Cluster clusterId, Map<Cluster, List<MappedAccess.OldPermission>> contents) {
    List<MappedAccess.OldPermission> permissions = contents.get(clusterId);
    // Both a missing key and an empty list count as no mapping for the cluster.
    if (permissions == null || permissions.size() == 0) {
      return null;
    } else {
      return new MappedAccess(clusterId, permissions);
    }
  }

  public List<MappedAccess> mappings() {
    // Returns the live list in most-to-least-privileged order.
    return mappingsSequence;
  }

  public boolean isKeepRightsAddedInGerrit() {
    return keepRightsAddedInGerrit;
  }

}
