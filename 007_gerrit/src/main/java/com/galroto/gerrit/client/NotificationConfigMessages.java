/*
 * Declares the GWT i18n message set for the notification configuration screens; GWT generates the
 * implementation, reached through Utils.M, and each method returns the localized text for its key.
 */
package com.galroto.gerrit.client;

import com.google.gwt.i18n.client.Messages;

public interface NotificationConfigMessages extends Messages {

    String notificationLabel();

    String addNewButton();

    String deleteButton();

    String nameLabel();

    String refUpdatesLabel();

    String historyProtectionLabel();

    String notificationTypesLabel();

    String readingOperation();

    String updateOperation();

    String deleteOperation();

    String hasNoRightsToConfigureNotifications();

    String errorForumNotInProject();

    String configurationWarning();

    /**
     * Parameterized messages fill their placeholders with the arguments, such as the name, project
     * or forum ID shown to the user.
     */
    String configurationAlreadyExists(String name);

    String hasNoRightsToConfigureNotificationsInProject(String projectName);

    String hasNoRightsToModifyInProject(String projectName);

    String hasNoRightsToModifyForumInProject(String projectName, String forumId);

    String errorWhileReadingNotificationsConfiguration(String projectName);

    String unknownErrorWhileOperationIsPerformed(String operation, String projectName);
}
