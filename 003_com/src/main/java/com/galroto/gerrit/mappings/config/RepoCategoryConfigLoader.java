/*
 * Reads a properties file of permission mappings into a RepoCategoryConfig through a
 * RepoCategoryConfigBuilder. The mapping_format_version key is parsed first because it decides
 * legacy mode (version 1 or lower). Legacy mode rejects group-prefixed keys and the keep-rights
 * switch, and it picks the legacy approval category list. Every other key is then handled in
 * sorted order. Keep-rights keys set a per-category flag, while keys with one or two dots are
 * split into category, cluster and permission and added to the builder. Keys and values that do
 * not fit throw IllegalArgumentException, which stops the load.
 */
package com.galroto.gerrit.mappings.config;

import com.google.gerrit.reviewdb.ApprovalCategory;

import java.io.IOException;
import java.io.Reader;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class RepoCategoryConfigLoader {
  private static final Logger LOG = Logger.getLogger(RepoCategoryConfigLoader.class);
  private static final String MAPPING_VER = "Mapping format version";
  private static final String NOT_SUPPORTED = "Property not supported: ";
  private static final int LEGACY_VER_NR = 1;
  private static final int MIN_TOKEN_COUNT = 3;

  public RepoCategoryConfig load(final Reader reader) throws IOException {
    final RepoCategoryConfigBuilder builder = new RepoCategoryConfigBuilder();
    final Properties props = new Properties();
    props.load(reader);
    // A TreeSet gives the keys in sorted order, so properties reach the builder, and errors
    // surface, in that order no matter how the file is laid out.
    final Set<String> names = new TreeSet<String>(props.stringPropertyNames());
    // An empty file only logs; the load goes on and builds a config holding just the parsed
    // version.
    if (names.size() == 0) {
      LOG.warn("No permission mappings found in properties");
    }
    final String version = props.getProperty("mapping_format_version");
    builder.setMappingFromatVersion(parseMappingFormatVersion(version));
    final int mappingVer = builder.getMappingFromatVersion();
    // Removed here because this key has no dot and would otherwise be rejected as unsupported in
    // the loop; removing it when it is absent changes nothing.
    names.remove("mapping_format_version");

    for (String name : names) {
      final String value = props.getProperty(name);
      final int count = StringUtils.countMatches(name, ".");
      String category = "default";
      boolean toProcess;

      // Matched by substring before dots are counted, so a keep-rights key with a category prefix
      // is not taken for a one-dot permission key.
      if (StringUtils.contains(name, "keep_rights_added_in_gerrit")) {
        failIfInLegacyMode(mappingVer, name);
        category = extractCategoryForSpecialParameter(name);
        builder.setKeepUnmentionedRanges(category, value);
        continue;
      }
      // One dot, as in cluster.name, uses the default category; zero dots, or three or more, fall
      // through to the unsupported error.
      toProcess = count == 1;
      // Example: key team.c1.read gives category team and name c1.read, and parseClusterId then
      // uses only c1, so the part after the cluster just keeps keys distinct.
      if (count == 2) {
        failIfInLegacyMode(mappingVer, name); // group based permission labels
                                              // not supported in legacy mode
        final int dot = name.indexOf(".");
        category = name.substring(0, dot);
        name = name.substring(dot + 1);
        toProcess = true;
      }
      if (toProcess) {
        processProperty(builder, category, name, value, isLegacyMode(mappingVer));
      } else {
        failOnNotSupporedProperty(name);
      }
    }
    return builder.build();

  }

  /**
   * Used for the key forms that legacy mode does not allow.
   */
  private void failIfInLegacyMode(final int mappingVer, final String propName) {
    if (isLegacyMode(mappingVer)) {
      final String msg = MAPPING_VER + " " + mappingVer + " " + NOT_SUPPORTED + propName;
      throw new IllegalArgumentException(msg);
    }
  }

  private void failOnNotSupporedProperty(final String name) {
    throw new IllegalArgumentException(NOT_SUPPORTED + name);
  }

  private void failOnUnableToParse(final String name, final String value) {
    final String msg = "Unable to parse " + name + ": '" + value + "'"
        + "\n ATTENTION:Make sure you're using supported keywords/ranges for Gerrit "
        + "Permission in gerritforge.mappings file";
    throw new IllegalArgumentException(msg);
  }

  private boolean isLegacyMode(final int mappingVer) {
    return mappingVer <= LEGACY_VER_NR;
  }

  /**
   * A missing or blank value gives 1, and a number below 1 is raised to 1 with a warning.
   * Non-numeric text throws. The value is trimmed before parsing.
   */
  private int parseMappingFormatVersion(final String value) {
    final String paramName = "Property 'mapping_format_version";
    if (StringUtils.trimToNull(value) == null) {
      LOG.info(paramName + "' is not defined. " + MAPPING_VER + " set to " + LEGACY_VER_NR);
      return LEGACY_VER_NR;
    }
    try {
      int version = Integer.valueOf(value.trim());
      if (version < LEGACY_VER_NR) {
        LOG.warn(paramName + " is set to '" + version + ". Assuming " + LEGACY_VER_NR);
        version = LEGACY_VER_NR;
      }
      LOG.info(MAPPING_VER + ": " + version);
      return version;
    } catch (final NumberFormatException e) {
      final String msg = "Unable to determine Mapping format version from: " + value;
      throw new IllegalArgumentException(msg, e);
    }
  }

  /**
   * Takes the category of a keep-rights key from its dot-separated parts:
   * keep_rights_added_in_gerrit alone gives default, team.keep_rights_added_in_gerrit gives team,
   * and more parts throw.
   */
  public String extractCategoryForSpecialParameter(final String name) {
    final String[] components = name.split("\\.");
    if (components.length == 1) {
      return "default";
    } else if (components.length == 2) {
      return components[0];
    } else {
      throw new IllegalArgumentException(NOT_SUPPORTED + name);
    }
  }

  private void processProperty(final RepoCategoryConfigBuilder builder, final String category,
      final String name, final String value, final boolean isLegacyMode) {
    final MappedAccess.Cluster cluster = parseClusterId(name);
    final MappedAccess.OldPermission permission = parsePermission(value, isLegacyMode);
    builder.addPermission(category, cluster, permission);
  }

  /**
   * Example: a value such as cat,-2,2 gives the category named cat with min -2 and max 2; a fourth
   * field becomes the pattern, taken untrimmed, and later fields are ignored.
   */
  private MappedAccess.OldPermission parsePermission(final String value, final boolean isLegacyMode) {
    final String[] tokens = value.split(",");
    // Fewer than three fields throws here, which keeps the token reads below in bounds.
    if (tokens.length < MIN_TOKEN_COUNT) {
      failOnUnableToParse("permission", value);
    }

    final ApprovalCategory.Id category = getApprovalCategory(tokens[0].trim(), isLegacyMode);

    int min = 0;
    int max = 0;
    try {
      min = Integer.parseInt(tokens[1].trim());
      max = Integer.parseInt(tokens[2].trim());
    } catch (final NumberFormatException ex) {
      // failOnUnableToParse always throws, so the zero defaults never end up in a returned
      // permission.
      failOnUnableToParse("permision range", value);
    }
    if (tokens.length > 3) {
      final String pattern = tokens[3];
      return new MappedAccess.OldPermission(category, min, max, pattern);
    } else {
      return new MappedAccess.OldPermission(category, min, max);
    }
  }

  /**
   * Returns the category whose id string equals the trimmed name in the legacy or managed list;
   * the trailing return null is never reached because failOnUnableToParse always throws.
   */
  private ApprovalCategory.Id getApprovalCategory(final String name, final boolean isLegacyMode) {
    final List<ApprovalCategory.Id> categories =
        isLegacyMode ? MappedAccessConfig.LEGACY_CATEGORIES : MappedAccessConfig.MANAGED_CATEGORIES;

    for (final ApprovalCategory.Id id : categories) {
      if (id.get().equals(name)) {
        return id;
      }
    }
    failOnUnableToParse("Gerrit Approval category", name);
    return null;
  }

  /**
   * Compares the text before the first dot with the id of each managed cluster and throws when
   * none matches.
   */
  private MappedAccess.Cluster parseClusterId(final String name) {
    final int dotIndex = name.indexOf('.');
    final String clusterId = name.substring(0, dotIndex);
    for (final MappedAccess.Cluster cluster : MappedAccess.Cluster.MANAGED) {
      if (cluster.id().equals(clusterId)) {
        return cluster;
      }
    }
    throw new IllegalArgumentException("Error parsing cluster: '" + name + "'");
  }
}
