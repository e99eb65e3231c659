/*
 * Holds per-forum notification flags. Each Config is named by a required id, and two Configs are
 * equal exactly when their ids match, whatever their flags. The outer class wraps the collection
 * of Configs as given.
 */
package com.galroto.gerrit.meta;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.Collection;

public class TeamForgeNotifyConfig {

  public static class Config {
    private boolean refUpdates;
    private boolean historyProtection;
    private final String id;

    public Config(final String id) {
      // A null id is rejected with a NullPointerException at construction, so hashCode and equals
      // can use id without a null check.
      this.id = Preconditions.checkNotNull(id);
    }

    public String getId() {
      return id;
    }

    public boolean isRefUpdates() {
      return refUpdates;
    }

    public void setRefUpdates(final boolean review) {
      refUpdates = review;
    }

    public boolean isHistoryProtection() {
      return historyProtection;
    }

    public void setHistoryProtection(boolean historyProtection) {
      this.historyProtection = historyProtection;
    }

    @Override
    public int hashCode() {
      return id.hashCode();
    }

    @Override
    public boolean equals(final Object obj) {
      // The flags are ignored, so a set keeps only one entry per forum id, and changing flags does
      // not move an entry in a set.
      return (obj instanceof Config) && Objects.equal(id, ((Config) obj).id);
    }
  }

  private final Collection<Config> config;

  public TeamForgeNotifyConfig(final Collection<Config> config) {
    // Stored as passed in, so changes to that collection show through getConfiguration.
    this.config = config;
  }

  public Collection<Config> getConfiguration() {
    return config;
  }
}
