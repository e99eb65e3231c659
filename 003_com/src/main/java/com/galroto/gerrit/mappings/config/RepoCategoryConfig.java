/*
 * Holds the finished mapping for every repository category together with the mapping format
 * version. It is built from a RepoCategoryConfigBuilder, whose config map always includes the
 * "default" category, and it can log each category's mappings at debug level.
 */
package com.galroto.gerrit.mappings.config;

import java.util.Map;

import org.apache.log4j.Logger;

public class RepoCategoryConfig {
  private static final Logger LOG = Logger.getLogger(RepoCategoryConfig.class);
  public static final String DEFAULT_REPO_CATEGORY = "default";
  public static final String VERSION = "mapping_format_version";
  public static final String KEEP_RIGHTS = "keep_rights_added_in_gerrit";

  private final Map<String, MappedAccessConfig> repoCategories;
  private final int version;

  public RepoCategoryConfig(RepoCategoryConfigBuilder builder) {
    // Takes the map and the version from the builder.
    this(builder.createConfigMap(), builder.getMappingFromatVersion());
  }

  RepoCategoryConfig(Map<String, MappedAccessConfig> map, int version) {
    repoCategories = map;
    this.version = version;
  }

  public void dump() {
    for (Map.Entry<String, MappedAccessConfig> config : repoCategories.entrySet()) {
      LOG.debug("Using RepoCategory: " + config.getKey());
      for (MappedAccess ma : config.getValue().mappings()) {
        LOG.debug(ma);
      }
    }
  }

  public Map<String, MappedAccessConfig> getRepoCategories() {
    return repoCategories;
  }

  public boolean isLegacyMode() {
    // Versions 0 and 1 count as legacy; a builder whose version was never set gives 0, so it is
    // legacy.
    return version < 2;
  }

  public int getVersion() {
    return version;
  }
}
