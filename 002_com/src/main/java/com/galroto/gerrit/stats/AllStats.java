/*
 * Bundles the eight per-job statistics objects into one holder, so code that reports on several
 * jobs needs a single dependency. The constructor keeps the references exactly as passed and each
 * getter returns its own one, with no copying, checking or combining of values.
 */
package com.galroto.gerrit.stats;

public class AllStats {
  /**
   * Only this type tracks scheduling and processing with boolean flags; the other seven fields all
   * extend AbstractRefreshStats and use counting gauges.
   */
  private final FullSyncStats fullSync;
  private final RepoRefreshStats repoRefresh;
  private final RoleRefreshStats roleRefresh;
  private final UserRefreshStats userRefreshStats;
  private final ProjectRefreshStats projectRefreshStats;
  private final SshKeysRefreshStats sshKeysRefreshStats;
  private final TeamRefreshStats teamRefreshStats;
  private final ReplicationStats replicationStats;

  /**
   * No argument is checked, so a null passed here is what the matching getter later returns.
   */
  public AllStats(FullSyncStats fullSync, RepoRefreshStats repoRefresh,
                  RoleRefreshStats roleRefresh, UserRefreshStats userRefreshStats,
                  ProjectRefreshStats projectRefreshStats, SshKeysRefreshStats sshKeysRefreshStats,
                  TeamRefreshStats teamRefreshStats, ReplicationStats replicationStats) {
    this.fullSync = fullSync;
    this.repoRefresh = repoRefresh;
    this.roleRefresh = roleRefresh;
    this.userRefreshStats = userRefreshStats;
    this.projectRefreshStats = projectRefreshStats;
    this.sshKeysRefreshStats = sshKeysRefreshStats;
    this.teamRefreshStats = teamRefreshStats;
    this.replicationStats = replicationStats;
  }

  public FullSyncStats getFullSyncStats() {
    return fullSync;
  }

  public RepoRefreshStats getRepoRefreshStats() {
    return repoRefresh;
  }

  public RoleRefreshStats getRoleRefreshStats() {
    return roleRefresh;
  }

  public UserRefreshStats getUserRefreshStats() {
    return userRefreshStats;
  }

  public ProjectRefreshStats getProjectRefreshStats() {
    return projectRefreshStats;
  }

  public SshKeysRefreshStats getSshKeysRefreshStats() {
    return sshKeysRefreshStats;
  }

  public TeamRefreshStats getTeamRefreshStats() {
    return teamRefreshStats;
  }

  public ReplicationStats getReplicationStats() {
    return replicationStats;
  }
}
