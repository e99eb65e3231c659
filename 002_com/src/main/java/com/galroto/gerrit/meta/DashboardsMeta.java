/*
 * Holds a DashboardsMetaConfig and a DashboardsMetaConfigUpdate side by side, both fixed at
 * construction, so they can be passed around as one value.
 */
package com.galroto.gerrit.meta;

public class DashboardsMeta {
  private final DashboardsMetaConfig config;
  private final DashboardsMetaConfigUpdate update;

  public DashboardsMeta(DashboardsMetaConfig config,
      DashboardsMetaConfigUpdate update) {
    this.config = config;
    this.update = update;
  }
  
  public DashboardsMetaConfig getConfig() {
    return config;
  }
  
  public DashboardsMetaConfigUpdate getUpdate() {
    return update;  
  }
}
