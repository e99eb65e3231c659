/*
 * Localized label lookups for the history-protection screen; GWT's Constants mechanism binds each
 * method to a same-named key in the module's properties files at compile time.
 */
package com.galroto.gerrit.client;

import com.google.gwt.i18n.client.Constants;

/**
 * History Protection Constants interface.
 */
public interface HistoryProtectionConstants extends Constants {

    String historyRewrites();
    String columnType();
    String columnUserName();
    String columnRefName();
    String columnRewriteDate();
    String columnOrigId();
    String columnNewId();
    String deletePermanently();
    String resurrect();
    String resurrectDialogTitle();
    String resurrectDialogDeleted();
    String resurrectDialogRewritten();
}
