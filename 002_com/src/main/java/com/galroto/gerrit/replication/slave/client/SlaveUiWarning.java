/*
 * Supplies a message of the day telling web users that this server is a replica, and links them to
 * the master's open-changes query. The HTML is rebuilt on each call from a bold header and a link
 * body. The link target is the injected master URL when present, or else this server's canonical
 * web URL.
 */
package com.galroto.gerrit.replication.slave.client;

import com.galroto.gerrit.replication.slave.annotations.GerritMasterUrl;
import com.google.common.base.Optional;
import com.google.gerrit.extensions.systemstatus.MessageOfTheDay;
import com.google.gerrit.server.config.CanonicalWebUrl;
import com.google.inject.Inject;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Message of the day that warns the slave is a replica and suggests the user
 * to go to the master.
 */
public class SlaveUiWarning extends MessageOfTheDay {

  /**
   * Serves as both the outer span id in the HTML and the message id, so the two always match.
   */
  private static final String MESSAGE_ID = "slaveUiWarning";
  private final Optional<String> gerritMasterUrl;
  private final String canonicalWebUrl;

  @Inject
  SlaveUiWarning(@GerritMasterUrl Optional<String> gerritMasterUrl,
      @CanonicalWebUrl String canonicalWebUrl) {
    this.gerritMasterUrl = gerritMasterUrl;
    this.canonicalWebUrl = canonicalWebUrl;
  }

  @Override
  public String getHtmlMessage() {
    return "<span id='" + MESSAGE_ID + "'>" + formatHeader() + formatBody() +
           "</span>";
  }

  @Override
  public String getMessageId() {
    return MESSAGE_ID;
  }

  @Override
  public Date getRedisplay() {
    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    // a redisplay date in the past keeps the message always shown
    cal.add(Calendar.DATE, -1);
    return cal.getTime();
  }

  private String formatHeader() {
    return "<div id='motd_header' style='font-weight: bold;'>" +
        "Warning: This server is a replica server.</div>";
  }

  private String formatBody() {
    return "<span id='motd_body'><a title='Navigate to Gerrit master server'" +
        " href='" + gerritMasterUrl.or(canonicalWebUrl) +
        "/#/q/status:open'>Navigate to master server.</a></span>";
  }

}
