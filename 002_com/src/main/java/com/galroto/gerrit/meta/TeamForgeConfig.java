/*
 * Maps a project's TeamForge settings to a project.config file kept on refs/meta/teamforge, read
 * and written as versioned Git metadata. A TeamForgeConfig is built around a
 * TeamForgeRepoConfigUpdate and shares that update's TeamForgeRepoConfig object. Loading fills
 * that object from the file, and saving writes its values back, so the caller sees the loaded
 * values through the same object it passed in. The static read methods construct and load in one
 * step, either at the ref's tip or at a given commit.
 */
package com.galroto.gerrit.meta;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.gerrit.server.git.VersionedMetaData;

import java.io.IOException;
import java.util.Set;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.lib.ObjectId;

public class TeamForgeConfig extends VersionedMetaData {
  public static final String REF_TEAMFORGE = "refs/meta/teamforge";

  private static final String PROJECT_CONFIG = "project.config";
  private static final String PROJECT = "project";
  private static final String REF_UPDATES = "refUpdates";
  private static final String NOTIFICATION = "notification";
  private static final String HISTORY_PROTECT = "historyProtection";
  private static final String REPO_CATEGORY = "repositoryCategory";

  /**
   * The same instance the update holds, not a copy; onLoad writes into it and onSave reads from
   * it.
   */
  private final TeamForgeRepoConfig tfMetaData;

  public static TeamForgeConfig read(TeamForgeRepoConfigUpdate update)
      throws IOException, ConfigInvalidException {
    TeamForgeConfig r = new TeamForgeConfig(update);
    r.load(update);
    return r;
  }

  /**
   * Loads the file as it was at commit id instead of at the ref's current tip.
   */
  public static TeamForgeConfig read(TeamForgeRepoConfigUpdate update, ObjectId id)
      throws IOException, ConfigInvalidException {
    TeamForgeConfig r = new TeamForgeConfig(update);
    r.load(update, id);
    return r;
  }

  public TeamForgeConfig(TeamForgeRepoConfigUpdate update) {
    tfMetaData = update.getTfRepoConfig();
  }

  @Override
  protected String getRefName() {
    return REF_TEAMFORGE;
  }

  @Override
  protected void onLoad() throws IOException, ConfigInvalidException {
    Config projectConfig = readConfig(PROJECT_CONFIG);
    TeamForgeRepoConfig metaData = tfMetaData;

    // Absent keys read as defaults: historyProtection becomes false and repositoryCategory becomes
    // null.
    metaData.setHistoryProtect(projectConfig.getBoolean(PROJECT, null, HISTORY_PROTECT, false));
    metaData.setRepoCategory(projectConfig.getString(PROJECT, null, REPO_CATEGORY));

    // If notification sub section doesn't exist return empty set.
    Set<String> notifications = projectConfig.getSubsections(NOTIFICATION);
    ImmutableSet.Builder<TeamForgeNotifyConfig.Config> notifiConfigs = ImmutableSet.builder();

    // Each subsection name becomes one notification entry. For example, [notification "forumA"]
    // with refUpdates = true gives an entry "forumA" with refUpdates true and historyProtection
    // false, since a missing key reads as false.
    for (String forumName : notifications) {
      TeamForgeNotifyConfig.Config config = new TeamForgeNotifyConfig.Config(forumName);
      // The entry is added to the set before its flags are set; this works because Config equality
      // and hash use only the id.
      notifiConfigs.add(config);
      config.setRefUpdates(getNotifyConf(projectConfig, forumName, REF_UPDATES));
      config.setHistoryProtection(getNotifyConf(projectConfig, forumName, HISTORY_PROTECT));
    }
    metaData.setNotificationMetaData(new TeamForgeNotifyConfig(notifiConfigs.build()));
  }

  @Override
  protected boolean onSave(CommitBuilder commit) throws IOException, ConfigInvalidException {
    // A null or empty message is replaced with a default, so the commit always has a message.
    if (Strings.isNullOrEmpty(commit.getMessage())) {
      commit.setMessage("Updated configuration from TeamForge");
    }
    TeamForgeRepoConfig metaData = tfMetaData;

    Config projectConfig = readConfig(PROJECT_CONFIG);

    set(projectConfig, PROJECT, null, HISTORY_PROTECT, metaData.getHistoryProtect());
    set(projectConfig, PROJECT, null, REPO_CATEGORY, metaData.getRepoCategory());

    // Every existing notification subsection is removed first, so forums no longer in the metadata
    // disappear from the file instead of keeping old values.
    for (String subSection : projectConfig.getSubsections(NOTIFICATION)) {
      projectConfig.unsetSection(NOTIFICATION, subSection);
    }

    // getNotifyMetaData() must be set before saving, for example by a previous load; each entry
    // writes both flags explicitly, true or false.
    for (TeamForgeNotifyConfig.Config notifiConf : metaData.getNotifyMetaData().getConfiguration()) {
      String subSection = notifiConf.getId();
      setNotifyConf(projectConfig, subSection, REF_UPDATES, notifiConf.isRefUpdates());
      setNotifyConf(projectConfig, subSection, HISTORY_PROTECT, notifiConf.isHistoryProtection());
    }
    saveConfig(PROJECT_CONFIG, projectConfig);
    // Returning true tells the base class there is a change to commit.
    return true;
  }

  private boolean getNotifyConf(Config projectConfig, String subSection, String name) {
    return projectConfig.getBoolean(NOTIFICATION, subSection, name, false);
  }

  private void setNotifyConf(Config projectConfig, String subSection, String name, boolean value) {
    projectConfig.setBoolean(NOTIFICATION, subSection, name, value);
  }
}
