/*
 * Stores four dashboard files on a per-project ref as versioned Git metadata. onLoad parses each
 * file with DashboardPropertiesConfig.read and hands the result to the DashboardsConfig held by
 * the update, which substitutes a default for any file without a title or description. onSave
 * writes the same four values back into their files. Loading fills the shared DashboardsConfig and
 * saving reads from it, so onSave relies on a prior load having set all four.
 */
package com.galroto.gerrit.meta;

import com.galroto.gerrit.providers.DashboardRefProvider;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.gerrit.server.git.VersionedMetaData;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.io.IOException;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.Config;

public class DashboardsMetaConfig extends VersionedMetaData {

  /**
   * Guice assisted-inject factory bound in DashboardsMetaModule; the caller supplies only the
   * update, and the ref provider is injected.
   */
  public static interface Factory {
    DashboardsMetaConfig create(DashboardsMetaConfigUpdate dashboardsConfigUpdate);
  }

  /**
   * These are file names inside the ref tree. Stored files are found only by these exact strings,
   * so changing one makes that dashboard look absent and lets its default take over.
   */
  public static final String MY_DASHBOARD = "All  My Changes";
  private static final String OPEN_DASHBOARD = "All Changes   Open";
  private static final String MERGED_DASHBOARD = "All Changes  Merged";
  private static final String ABANDONED_DASHBOARD = "All Changes Abandoned";

  private final DashboardsMetaConfigUpdate dashboardsConfigUpdate;
  private final String dashboardRefName;

  /**
   * Creates the config and loads it right away through the same update, which supplies the
   * repository and also holds the DashboardsConfig that gets filled.
   */
  public static DashboardsMetaConfig read(Factory dashboardsMetaConfigFactory,
      DashboardsMetaConfigUpdate dashboardsConfigUpdate) throws IOException,
      ConfigInvalidException {
    DashboardsMetaConfig config =
        dashboardsMetaConfigFactory.create(dashboardsConfigUpdate);
    config.load(dashboardsConfigUpdate);
    return config;
  }

  @Inject
  DashboardsMetaConfig(DashboardRefProvider refProvider,
      @Assisted DashboardsMetaConfigUpdate dashboardsConfigUpdate) {
    this.dashboardsConfigUpdate = dashboardsConfigUpdate;
    // The ref name is derived from the dashboards title, so the title must be set on the
    // DashboardsConfig before this factory is called.
    this.dashboardRefName =
        refProvider.get(dashboardsConfigUpdate.getDashboardsConfig().getTitle());
  }

  @Override
  protected String getRefName() {
    return dashboardRefName;
  }

  @Override
  protected void onLoad() throws IOException, ConfigInvalidException {

    DashboardsConfig dashboardsConfig =
        dashboardsConfigUpdate.getDashboardsConfig();
    Config dashboardConfig = readConfig(MY_DASHBOARD);
    Optional<DashboardPropertiesConfig> readDashboardConfig =
        DashboardPropertiesConfig.read(dashboardConfig);
    dashboardsConfig.setMyDashboardConfigWithDefault(readDashboardConfig);

    dashboardConfig = readConfig(OPEN_DASHBOARD);

    readDashboardConfig = DashboardPropertiesConfig.read(dashboardConfig);
    dashboardsConfig.setOpenDashboardConfigWithDefault(readDashboardConfig);

    dashboardConfig = readConfig(MERGED_DASHBOARD);
    readDashboardConfig = DashboardPropertiesConfig.read(dashboardConfig);
    dashboardsConfig.setMergedDashboardConfigWithDefault(readDashboardConfig);

    dashboardConfig = readConfig(ABANDONED_DASHBOARD);
    readDashboardConfig = DashboardPropertiesConfig.read(dashboardConfig);
    dashboardsConfig.setAbandonedDashboardConfigWithDefault(readDashboardConfig);
  }

  @Override
  protected boolean onSave(CommitBuilder commit) throws IOException,
      ConfigInvalidException {
    // A message already set on the commit is kept; only an empty one gets this default.
    if (Strings.isNullOrEmpty(commit.getMessage())) {
      commit.setMessage("Updated configuration for default dashboards");
    }
    DashboardsConfig dashboardsConfig =
        dashboardsConfigUpdate.getDashboardsConfig();

    // Each file is read first and then overwritten in place, so keys that write does not touch
    // keep their values while the sections are replaced.
    Config readDashboardConfig = readConfig(MY_DASHBOARD);
    dashboardsConfig.getMyDashboardConfig().write(readDashboardConfig);
    saveConfig(MY_DASHBOARD, readDashboardConfig);

    readDashboardConfig = readConfig(OPEN_DASHBOARD);
    dashboardsConfig.getOpenDashboardConfig().write(readDashboardConfig);
    saveConfig(OPEN_DASHBOARD, readDashboardConfig);

    readDashboardConfig = readConfig(MERGED_DASHBOARD);
    dashboardsConfig.getMergedDashboardConfig().write(readDashboardConfig);
    saveConfig(MERGED_DASHBOARD, readDashboardConfig);

    readDashboardConfig = readConfig(ABANDONED_DASHBOARD);
    dashboardsConfig.getAbandonedDashboardConfig().write(readDashboardConfig);
    saveConfig(ABANDONED_DASHBOARD, readDashboardConfig);
    return true;
  }

}
