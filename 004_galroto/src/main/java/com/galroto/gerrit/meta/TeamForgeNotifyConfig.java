/*
 * Wraps a collection of per-id notification settings. Each entry carries ref-update and
 * history-protection flags, and both default to false.
 */
package com.galroto.gerrit.meta;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.Collection;

public class TeamForgeNotifyConfig {
  private final Collection<Config> config;

  /**
   * Equality and hash use only the id, so entries with the same id but different flags are equal,
   * and only one of them is kept in a set.
   */
  public static class Config {
    private boolean refUpdates;
    private boolean historyProtection;
    private final String id;

    public Config(final String id) {
      this.id = Preconditions.checkNotNull(id);
    }

    public String getId() {
      return id;
    }

    public boolean isRefUpdates() {
      return refUpdates;
    }

    /**
     * The parameter named review sets the refUpdates flag.
     */
    public void setRefUpdates(final boolean review) {
      refUpdates = review;
    }

    public boolean isHistoryProtection() {
      return historyProtection;
    }

    public void setHistoryProtection(final boolean historyProtection) {
      this.historyProtection = historyProtection;
    }

    @Override
    public int hashCode() {
      return id.hashCode();
    }

    @Override
    public boolean equals(final Object obj) {
      return obj instanceof Config
          && Objects.equal(id, ((Config)obj).id);
    }

  }

  public TeamForgeNotifyConfig(final Collection<Config> config) {
    // The given collection is stored and returned by reference, not copied.
    this.config = config;
  }

  public Collection<Config> getConfiguration() {
    return config;
  }

}
