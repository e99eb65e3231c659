/*
 * Builds history-protection email data from a Gerrit audit event. The constructor first passes the
 * project name and acting user to the base. It then fills a HistoryGuardEmailData builder with the
 * branch and old and new revisions, read through HistoryProtectionAuditEvent helpers, plus an
 * action mapped from the audit event's what string. The data is built once at construction and
 * only read afterwards.
 */
package com.galroto.gerrit.events;

import com.galroto.gerrit.NotificationEvent;
import com.galroto.gerrit.template.hp.HistoryGuardEmailData;
import com.google.common.collect.Maps;
import com.google.gerrit.audit.AuditEvent;
import com.google.gerrit.reviewdb.client.Project;

import java.util.Map;

public class HistoryProtectionNotificationEvent extends NotificationEvent {

    /**
     * The keys must match the audit what string exactly, including case and spaces. For example,
     * "HISTORY PROTECTION: DELETE_BRANCH" maps to DELETE_PROTECTION, while any other string maps
     * to nothing.
     */
    private static final Map<String, HistoryGuardEmailData.Action> ACTIONS = Maps.newHashMapWithExpectedSize(3);

    static {
        ACTIONS.put("PERMANENTLY_DELETE", HistoryGuardEmailData.Action.PERMANENT_DELETE);
        ACTIONS.put("HISTORY PROTECTION: DELETE_BRANCH", HistoryGuardEmailData.Action.DELETE_PROTECTION);
        ACTIONS.put("HISTORY PROTECTION: REWRITE_BRANCH", HistoryGuardEmailData.Action.REWRITE_PROTECTION);
    }

    private final HistoryGuardEmailData emailData;

    public HistoryProtectionNotificationEvent(Project.NameKey project, AuditEvent event) {
        // When the audit event has no acting user, the literal name "unknown" is used instead.
        super(project.get(), event.who != null ? event.who.getUserName() : "unknown");
        HistoryGuardEmailData.Builder builder = new HistoryGuardEmailData.Builder();
        builder.projectName(getProject());
        builder.userName(getUser());
        builder.branchName(HistoryProtectionAuditEvent.getBranch(event));
        builder.oldRev(HistoryProtectionAuditEvent.getOldSha1(event));
        builder.newRev(HistoryProtectionAuditEvent.getNewSha1(event));
        builder.action(getAction(event.what));

        emailData = builder.build();
    }

    public HistoryGuardEmailData getEmailData() {
        return emailData;
    }

    private HistoryGuardEmailData.Action getAction(String what) {
        // An unrecognised what string returns null, and that null is passed to the builder as it
        // is.
        return ACTIONS.get(what);
    }

}
