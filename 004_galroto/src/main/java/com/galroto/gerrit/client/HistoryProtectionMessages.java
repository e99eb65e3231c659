/*
 * Localized message templates for the plugin; each method fills its argument into the translated
 * text.
 */
package com.galroto.gerrit.client;

import com.google.gwt.i18n.client.Messages;

/**
 * History Protection Messages interface.
 */
public interface HistoryProtectionMessages extends Messages {

    String hpPrefix(String projName);
    String resurrectDialog(String oldRev);
    String deleteDialog(String backupRef);
}
