/*
 * Audit event for history-protection actions such as branch deletion or rewrite. Its static
 * helpers read the project, branch and old and new SHA-1 params from any AuditEvent. Each helper
 * returns the first value stored under its key as a string, or "" when the key has no values or
 * the value is null.
 */
package com.galroto.gerrit.events;

import com.google.common.collect.Iterables;
import com.google.common.collect.ListMultimap;
import com.google.gerrit.audit.AuditEvent;
import com.google.gerrit.server.CurrentUser;

import java.util.Objects;

public class HistoryProtectionAuditEvent extends AuditEvent {

    public static final String WHAT_PREFIX = "HISTORY PROTECTION: ";
    public static final String BRANCH_DELETION = WHAT_PREFIX + "DELETE_BRANCH";
    public static final String REWRITE_BRANCH = WHAT_PREFIX + "REWRITE_BRANCH";

    public static final String PARAM_PROJECT_KEY = "project";
    public static final String PARAM_BRANCH_KEY = "branch";
    public static final String PARAM_OLD_SHA1 = "oldSHA1";
    public static final String PARAM_NEW_SHA1 = "newSHA1";

    /**
     * Compares class names instead of using instanceof, so an event whose class has the same name
     * but was loaded by another class loader still matches.
     */
    public static boolean isInstanceOf(AuditEvent theEvent) {
        return HistoryProtectionAuditEvent.class.getName().equals(theEvent.getClass().getName());
    }

    public static String getBranch(AuditEvent theEvent) {
        // With params {branch: [refs/heads/main, x]} this returns "refs/heads/main", and with no
        // branch entry the empty list falls back to "".
        return Objects.toString(Iterables.getFirst(theEvent.params.get(PARAM_BRANCH_KEY), ""), "");
    }

    public static String getProject(AuditEvent theEvent) {
        return Objects.toString(Iterables.getFirst(theEvent.params.get(PARAM_PROJECT_KEY), ""), "");
    }

    public static String getOldSha1(AuditEvent theEvent) {
        return Objects.toString(Iterables.getFirst(theEvent.params.get(PARAM_OLD_SHA1), ""), "");
    }

    public static String getNewSha1(AuditEvent theEvent) {
        return Objects.toString(Iterables.getFirst(theEvent.params.get(PARAM_NEW_SHA1), ""), "");
    }

    public HistoryProtectionAuditEvent(String sessionId, CurrentUser who, String what, long when,
                                       ListMultimap<String, ?> params, Object result) {
        super(sessionId, who, what, when, params, result);
    }
}
