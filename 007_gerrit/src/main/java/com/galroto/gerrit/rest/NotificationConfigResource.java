/*
 * The REST result of a notification-configuration request: the project name, the converted
 * configurations and an error code. The error code stays 0 on success. NotificationConfigManager
 * sets it to 1, 2 or 3 on failure, and with codes 1 and 3 the notifications are left unset.
 */
package com.galroto.gerrit.rest;

import com.google.gerrit.extensions.restapi.RestResource;

import java.util.Collection;

public class NotificationConfigResource implements RestResource {
    private final String projectName;
    private int errorCode;
    /**
     * Null until setNotifications is called.
     */
    private Collection<NotificationConfig> notifications;

    public NotificationConfigResource(String projectName) {
        this.projectName = projectName;
    }

    public String getProjectName() {
        return projectName;
    }

    public Collection<NotificationConfig> getNotifications() {
        return notifications;
    }

    public void setNotifications(Collection<NotificationConfig> notifications) {
        this.notifications = notifications;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
