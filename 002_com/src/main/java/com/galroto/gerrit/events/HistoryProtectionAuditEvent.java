/*
 * An audit event for history-protection actions whose parameters are read back by key through
 * static helpers. The what strings share one prefix, so these events can be told apart by their
 * text. isInstanceOf compares class names rather than classes, so it matches a class of the same
 * name even when that class came from another class loader. Subclasses do not match. Each getter
 * returns the first value stored under its key, or an empty string when none is stored.
 */
package com.galroto.gerrit.events;

import com.google.common.collect.Iterables;
import com.google.common.collect.ListMultimap;
import com.google.gerrit.audit.AuditEvent;
import com.google.gerrit.server.CurrentUser;

public class HistoryProtectionAuditEvent extends AuditEvent {

    public static final String WHAT_PREFIX = "HISTORY PROTECTION: ";
    public static final String BRANCH_DELETION = WHAT_PREFIX + "DELETE_BRANCH";
    public static final String REWRITE_BRANCH = WHAT_PREFIX + "REWRITE_BRANCH";

    public static final String PARAM_PROJECT_KEY = "project";
    public static final String PARAM_BRANCH_KEY = "branch";
    public static final String PARAM_OLD_SHA1 = "oldSHA1";
    public static final String PARAM_NEW_SHA1 = "newSHA1";

    public static boolean isInstanceOf(AuditEvent event) {
        return HistoryProtectionAuditEvent.class.getName().equals(event.getClass().getName());
    }

    public static String getBranch(AuditEvent event) {
        // The cast assumes the stored value is a String; a value of another type throws
        // ClassCastException here.
        return (String) Iterables.getFirst(event.params.get(PARAM_BRANCH_KEY), "");
    }

    public static String getProject(AuditEvent event) {
        return (String) Iterables.getFirst(event.params.get(PARAM_PROJECT_KEY), "");
    }

    public static String getOldSha1(AuditEvent event) {
        return (String) Iterables.getFirst(event.params.get(PARAM_OLD_SHA1), "");
    }

    public static String getNewSha1(AuditEvent event) {
        return (String) Iterables.getFirst(event.params.get(PARAM_NEW_SHA1), "");
    }

    public HistoryProtectionAuditEvent(String sessionId, CurrentUser who, String what, long when, ListMultimap<String, ?> params, Object result) {
        super(sessionId, who, what, when, params, result);
    }

}
