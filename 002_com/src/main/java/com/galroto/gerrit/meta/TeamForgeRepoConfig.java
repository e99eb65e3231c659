/*
 * Plain mutable holder for a repository's TeamForge settings, filled by a config load and read by
 * a config save.
 */
package com.galroto.gerrit.meta;

/**
 * Integration with Gerrit's MetaData representing assets related to TeamForge repositories.
 */
public class TeamForgeRepoConfig {
  private boolean historyProtect;
  private String repoCategory;
  /**
   * Stays null until it is set, for example by a config load.
   */
  private TeamForgeNotifyConfig notificationMetaData;

  public boolean getHistoryProtect() {
    return historyProtect;
  }

  public TeamForgeNotifyConfig getNotifyMetaData() {
    return notificationMetaData;
  }

  public String getRepoCategory() {
    return repoCategory;
  }

  public void setHistoryProtect(boolean status) {
    historyProtect = status;
  }

  public void setRepoCategory(String repoCategory) {
    this.repoCategory = repoCategory;
  }

  public void setNotificationMetaData(TeamForgeNotifyConfig notificationMeta) {
    notificationMetaData = notificationMeta;
  }
}
