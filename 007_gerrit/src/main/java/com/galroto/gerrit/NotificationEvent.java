/*
 * Base type for events passed to the dispatcher and transports, holding a fixed project name and
 * user name.
 */
package com.galroto.gerrit;

public abstract class NotificationEvent {
  private final String project;
  private final String user;

  protected NotificationEvent(String projectName, String username) {
    user = username;
    project = projectName;
  }

  public String getProject() {
    return project;
  }

  public String getUser() {
    return user;
  }
}
