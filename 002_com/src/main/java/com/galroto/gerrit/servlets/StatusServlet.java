/*
 * Reports the state of eight background jobs over HTTP GET: full sync, repo, role, user, project,
 * SSH keys and team refreshes, and replication. The stats objects are injected once and read on
 * every request; with a json parameter they are serialized together through Gson, otherwise one
 * text line is formatted per job. The resulting body is written as UTF-8 bytes and then logged at
 * debug level.
 */
package com.galroto.gerrit.servlets;

import com.galroto.gerrit.stats.AllStats;
import com.galroto.gerrit.stats.FullSyncStats;
import com.galroto.gerrit.stats.ProjectRefreshStats;
import com.galroto.gerrit.stats.ReplicationStats;
import com.galroto.gerrit.stats.RepoRefreshStats;
import com.galroto.gerrit.stats.RoleRefreshStats;
import com.galroto.gerrit.stats.SshKeysRefreshStats;
import com.galroto.gerrit.stats.TeamRefreshStats;
import com.galroto.gerrit.stats.UserRefreshStats;
import com.google.gson.Gson;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class StatusServlet extends HttpServlet {

  private static final long serialVersionUID = -899802706339831088L;

  private static final Logger LOG = LoggerFactory.getLogger(StatusServlet.class);
  
  /**
   * Fields are transient, so they are skipped if the servlet itself is Java-serialized, since
   * HttpServlet is Serializable.
   */
  private transient Gson gson;

  /**
   * Read afresh on each request; the servlet keeps no copy of their values between requests.
   */
  private transient FullSyncStats fullSyncStats;
  private transient RepoRefreshStats repoRefreshStats;
  private transient RoleRefreshStats roleRefreshStats;
  private transient UserRefreshStats userRefreshStats;
  private transient ProjectRefreshStats projectRefreshStats;
  private transient SshKeysRefreshStats sshKeysRefreshStats;
  private transient TeamRefreshStats teamRefreshStats;
  private transient ReplicationStats replicationStats;

  @Inject
  StatusServlet(FullSyncStats fullSyncStats, RepoRefreshStats repoRefreshStats,
      RoleRefreshStats roleRefreshStats, UserRefreshStats userRefreshStats,
      ProjectRefreshStats projectRefreshStats, SshKeysRefreshStats sshKeysRefreshStats,
      TeamRefreshStats teamRefreshStats, ReplicationStats replicationStats,
      Gson gson) {
    this.fullSyncStats = fullSyncStats;
    this.repoRefreshStats = repoRefreshStats;
    this.roleRefreshStats = roleRefreshStats;
    this.userRefreshStats = userRefreshStats;
    this.projectRefreshStats = projectRefreshStats;
    this.sshKeysRefreshStats = sshKeysRefreshStats;
    this.teamRefreshStats = teamRefreshStats;
    this.replicationStats = replicationStats;
    this.gson = gson;
  }


  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp)
      throws ServletException, IOException {

	  String status;
	  String contentType;
      // Only the presence of the json parameter matters: ?json, ?json= and ?json=false all select
      // the JSON form, and with no such parameter the plain-text report is used.
      if (req.getParameterMap().containsKey("json")) {
    	  // Wraps all eight stats objects in one AllStats so a single toJson call produces the
    	  // whole body.
    	  AllStats allStats = new AllStats(fullSyncStats, repoRefreshStats,
  	          roleRefreshStats, userRefreshStats, projectRefreshStats,
              sshKeysRefreshStats, teamRefreshStats, replicationStats);
    	  status = gson.toJson(allStats);
    	  contentType = "application/json; charset=UTF-8"; 
      } else {
    	  status = buildTextOutput();
    	  contentType = "text/plain; charset=UTF-8";
      }
      
      // Encodes explicitly as UTF-8 through the raw output stream, matching the charset named in
      // both content types.
      resp.getOutputStream().write(status.getBytes(StandardCharsets.UTF_8));
      resp.setContentType(contentType);
      // Logs the exact body just written.
      currentState(status);
  }

  /**
   * Reads three values from each stats object, the request count, the processing flag and the
   * scheduled flag, then formats one line per job under a leading alive line.
   */
  private String buildTextOutput() {

    long fullSyncRequestsNo = fullSyncStats.getRequestsNo();
    boolean fullSyncRunning  = fullSyncStats.getProcessingInProgress();
    boolean fullSyncScheduled = fullSyncStats.isScheduled();

    long repoRefreshRequestsNo = repoRefreshStats.getRequestsNo();
    boolean repoRefreshRunning  = repoRefreshStats.getProcessingInProgress();
    boolean repoRefreshScheduled = repoRefreshStats.isScheduled();

    long roleRefreshRequestsNo = roleRefreshStats.getRequestsNo();
    boolean roleRefreshRunning  = roleRefreshStats.getProcessingInProgress();
    boolean roleRefreshScheduled = roleRefreshStats.isScheduled();

    long userRefreshRequestsNo = userRefreshStats.getRequestsNo();
    boolean userRefreshRunning  = userRefreshStats.getProcessingInProgress();
    boolean userRefreshScheduled = userRefreshStats.isScheduled();

    long projectRefreshRequestsNo = projectRefreshStats.getRequestsNo();
    boolean projectRefreshRunning  = projectRefreshStats.getProcessingInProgress();
    boolean projectRefreshScheduled = projectRefreshStats.isScheduled();

    long sshKeysRefreshRequestsNo = sshKeysRefreshStats.getRequestsNo();
    boolean sshKeysRefreshRunning  = sshKeysRefreshStats.getProcessingInProgress();
    boolean sshKeysRefreshScheduled = sshKeysRefreshStats.isScheduled();

    long teamRefreshRequestsNo = teamRefreshStats.getRequestsNo();
    boolean teamRefreshRunning  = teamRefreshStats.getProcessingInProgress();
    boolean teamRefreshScheduled = teamRefreshStats.isScheduled();

    long replicationRequestsNo = replicationStats.getRequestsNo();
    boolean replicationsRunning  = replicationStats.getProcessingInProgress();
    boolean replicationsScheduled = replicationStats.isScheduled();

    // Each template takes in-progress and queued as yes/no strings and the request count as a
    // long; %n ends each line with the platform line separator, while the header line uses a
    // literal newline.
    String fullSyncStatus = "Full sync status - in progress: %s, queued: %s, total requests no: %d%n";
    String repoSyncStatus = "Repos refresh status - in progress: %s, queued: %s, total requests no: %d%n";
    String roleSyncStatus = "Role refresh status - in progress: %s, queued: %s, total requests no: %d%n";
    String userSyncStatus = "User refresh status - in progress: %s, queued: %s, total requests no: %d%n";
    String projectSyncStatus = "Project refresh status - in progress: %s, queued: %s, total requests no: %d%n";
    String sshKeysSyncStatus = "SSH keys refresh status - in progress: %s, queued: %s, total requests no: %d%n";
    String teamSyncStatus = "Team refresh status - in progress: %s, queued: %s, total requests no: %d%n";
    String replicationSyncStatus = "Replication status - in progress: %s, queued: %s, total requests no: %d%n";

    StringBuilder sb = new StringBuilder();
    // Repo and role lines OR in the full-sync flags, so they show in progress or queued whenever a
    // full sync is, while their counts stay their own: with fullSyncRunning true,
    // repoRefreshRunning false and 4 repo requests, the repo line reads in progress: yes and total
    // requests no: 4. The user, project, SSH keys, team and replication lines use only their own
    // flags.
    sb.append("Status: alive\n")
        .append(String.format(fullSyncStatus, translate(fullSyncRunning),
            translate(fullSyncScheduled), fullSyncRequestsNo))
        .append(String.format(repoSyncStatus, translate(fullSyncRunning || repoRefreshRunning),
            translate(fullSyncScheduled || repoRefreshScheduled),
            repoRefreshRequestsNo))
        .append(String.format(roleSyncStatus, translate(fullSyncRunning || roleRefreshRunning),
            translate(fullSyncScheduled || roleRefreshScheduled),
            roleRefreshRequestsNo))
        .append(String.format(userSyncStatus, translate(userRefreshRunning),
                translate(userRefreshScheduled), userRefreshRequestsNo))
        .append(String.format(projectSyncStatus, translate(projectRefreshRunning),
          translate(projectRefreshScheduled), projectRefreshRequestsNo))
        .append(String.format(sshKeysSyncStatus, translate(sshKeysRefreshRunning),
          translate(sshKeysRefreshScheduled), sshKeysRefreshRequestsNo))
        .append(String.format(teamSyncStatus, translate(teamRefreshRunning),
          translate(teamRefreshScheduled), teamRefreshRequestsNo))
        .append(String.format(replicationSyncStatus, translate(replicationsRunning),
          translate(replicationsScheduled), replicationRequestsNo));

    return sb.toString();
  }

  /**
   * Renders a flag as yes or no for the text report.
   */
  private String translate(boolean toTranslate) {
      return  toTranslate ? "yes": "no";
  }

  private void currentState(String status) {
	  // At debug level the full report reaches the log only when debug is enabled for this class.
	  LOG.debug(status);
  }
}
