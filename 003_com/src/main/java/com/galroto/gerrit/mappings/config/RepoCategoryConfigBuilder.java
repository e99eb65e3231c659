/*
 * Gathers old permissions by repository category and cluster, plus per-category keep flags and a
 * format version, and turns them into a RepoCategoryConfig. addPermission fills nested maps as
 * entries arrive, and createConfigMap then wraps each category's cluster map in a
 * MappedAccessConfig. The "default" category is always present in the result, empty if nothing was
 * added for it.
 */
package com.galroto.gerrit.mappings.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.BooleanUtils;

public class RepoCategoryConfigBuilder {

  /**
   * Repository category name, then cluster, then the old permissions in the order they were added.
   */
  private final Map<String, Map<MappedAccess.Cluster, List<MappedAccess.OldPermission>>> mapping = new HashMap<String, Map<MappedAccess.Cluster, List<MappedAccess.OldPermission>>>();
  private final Map<String,Boolean> mapKeepUnmentionedRanges = new HashMap<String, Boolean>();
  private int mappingFormatVersion;

    /**
     * Creates the inner map and list on first use; adding the same permission twice keeps both
     * copies.
     */
    void addPermission(String category, MappedAccess.Cluster cluster, MappedAccess.OldPermission permission) {

    Map<MappedAccess.Cluster, List<MappedAccess.OldPermission>> mapForCategory = mapping.get(category);
    if(mapForCategory == null) {
      mapForCategory = new HashMap<MappedAccess.Cluster, List<MappedAccess.OldPermission>>();
      mapping.put(category, mapForCategory);
    }
    List<MappedAccess.OldPermission> perms = mapForCategory.get(cluster);
    if(perms == null) {
      perms = new ArrayList<MappedAccess.OldPermission>();
      mapForCategory.put(cluster, perms);
    }

    perms.add(permission);
  }

  public Map<String, MappedAccessConfig> createConfigMap() {
    HashMap<String, MappedAccessConfig> mapRepoCategoryToMappedAccessConfig = new HashMap<String, MappedAccessConfig>();
    String categoryName;
    Boolean keepUnmentionedRanges;
    for (Map.Entry<String, Map<MappedAccess.Cluster, List<MappedAccess.OldPermission>>> entry : mapping.entrySet()) {
      categoryName = entry.getKey();
      // Categories without a keep flag pass null, which MappedAccessConfig turns into true.
      keepUnmentionedRanges = mapKeepUnmentionedRanges.get(categoryName);
      MappedAccessConfig mappedAccessConfig = new MappedAccessConfig(entry.getValue(), keepUnmentionedRanges);
      mapRepoCategoryToMappedAccessConfig.put(categoryName, mappedAccessConfig);

    }
    // Ensures callers can always look up "default", with no mappings and keep-rights true when it
    // was never configured.
    if (mapRepoCategoryToMappedAccessConfig.get(RepoCategoryConfig.DEFAULT_REPO_CATEGORY) == null) {
      // Flags set only for categories that have no permissions are never read, because the loop
      // above runs over the permission map.
      MappedAccessConfig defaultEmpty = new MappedAccessConfig(new HashMap<MappedAccess.Cluster, List<MappedAccess.OldPermission>>());
      mapRepoCategoryToMappedAccessConfig.put(RepoCategoryConfig.DEFAULT_REPO_CATEGORY, defaultEmpty);
    }
    return mapRepoCategoryToMappedAccessConfig;
  }

  public RepoCategoryConfig build() {
    return new RepoCategoryConfig(this);
  }

  public void setKeepUnmentionedRanges(String category, String keepRights) {
    // The value is trimmed and lowercased first, so " TRUE " parses as true; anything other than
    // "true" or "false" ends in an IllegalArgumentException.
    Boolean booleanValue = BooleanUtils.toBoolean(keepRights.trim().toLowerCase(),
        "true", "false");
    if (booleanValue == null) {
      throw new IllegalArgumentException("Unable to parse boolean: " + keepRights);
    }
    mapKeepUnmentionedRanges.put(category, booleanValue);
  }

  public void setMappingFromatVersion(int mappingFormatVersion) {
    // Left unset, the version stays 0, which RepoCategoryConfig treats as legacy.
    this.mappingFormatVersion = mappingFormatVersion;

  }

  public int getMappingFromatVersion() {
    return mappingFormatVersion;
  }
}
