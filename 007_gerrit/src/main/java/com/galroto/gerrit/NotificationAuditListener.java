/*
 * Turns history protection audit events into notifications. Each audited action recognized by
 * HistoryProtectionAuditEvent is wrapped together with the project name it reports and handed to
 * the dispatcher. All other audit events are ignored.
 */
package com.galroto.gerrit;

import com.galroto.gerrit.events.HistoryProtectionAuditEvent;
import com.galroto.gerrit.events.HistoryProtectionNotificationEvent;
import com.google.gerrit.audit.AuditEvent;
import com.google.gerrit.audit.AuditListener;
import com.google.gerrit.reviewdb.client.Project;
import com.google.inject.Inject;

import javax.inject.Singleton;

@Singleton
public class NotificationAuditListener implements AuditListener {
  private final NotificationDispatcher dispatcher;

  @Inject
  NotificationAuditListener(NotificationDispatcher dispatcher) {
    this.dispatcher = dispatcher;
  }

  @Override
  public void onAuditableAction(AuditEvent action) {
    if (HistoryProtectionAuditEvent.isInstanceOf(action)) {
      String projectName = HistoryProtectionAuditEvent.getProject(action);
      // The audit record carries the project as a plain string, while the notification event needs
      // a Project.NameKey.
      Project.NameKey project = new Project.NameKey(projectName);
      HistoryProtectionNotificationEvent event = new HistoryProtectionNotificationEvent(
          project, action);
      dispatcher.dispatch(event);
    }
  }

}
