/*
 * Immutable value object describing one protected branch event for email templates: who acted,
 * which project, branch and revisions, and which protection applied. It is filled through the
 * nested Builder, whose values are copied into final fields on build. Templates read it through
 * the getters and the is... checks on the action.
 */
package com.galroto.gerrit.template.hp;

import com.google.common.base.MoreObjects;
import com.google.gerrit.reviewdb.client.Account;

public class HistoryGuardEmailData {

  public static final String PERMANENTLY_DELETE = "PERMANENTLY_DELETE";

  /**
   * Kind of protection triggered. Each kind carries a readable phrase for message text, such as
   * "branch deletion" for DELETE_PROTECTION.
   */
  public enum Action {
    REWRITE_PROTECTION("history rewrite"),
    DELETE_PROTECTION("branch deletion"),
    PERMANENT_DELETE("permanent branch deletion");

    private final String text;

    Action(String text) {
      this.text = text;
    }

    public String getText() {
      return text;
    }
  }

  private final Account.Id fromId;
  private final String projectName;
  private final String userName;
  private final String branchName;
  private final String oldRev;
  private final String newRev;
  private final Action action;

  /**
   * Copies the builder's fields, so later changes to the builder do not affect this instance.
   */
  private HistoryGuardEmailData(Builder builder) {
    fromId = builder.fromId;
    projectName = builder.projectName;
    userName = builder.userName;
    branchName = builder.branchName;
    oldRev = builder.oldRev;
    newRev = builder.newRev;
    action = builder.action;
  }

  /**
   * Compares with the constant first, so a null action yields false instead of throwing.
   */
  public boolean isDeletionProtection() {
    return Action.DELETE_PROTECTION.equals(getAction());
  }

  public boolean isRewriteProtection() {
    return Action.REWRITE_PROTECTION.equals(getAction());
  }

  public boolean isPermanentDelete() {
    return Action.PERMANENT_DELETE.equals(getAction());
  }

  @Override
  public String toString() {
    // Lists the project, action, user, branch and both revisions; fromId is left out.
    return MoreObjects.toStringHelper(this)
        .add("project", projectName)
        .add("action", action)
        .add("username", userName)
        .add("branch", branchName)
        .add("oldSha1", oldRev)
        .add("newSha1", newRev)
        .toString();
  }

  public Account.Id getFrom() {
    return fromId;
  }

  public String getProjectName() {
    return projectName;
  }

  public String getUserName() {
    return userName;
  }

  public String getBranchName() {
    return branchName;
  }

  public String getOldRev() {
    return oldRev;
  }

  public String getNewRev() {
    return newRev;
  }

  public Action getAction() { return action; }

  /**
   * Every field is optional: build performs no checks, so unset values stay null in the built
   * object.
   */
  public static class Builder {
    private Account.Id fromId;
    private String projectName;
    private String userName;
    private String branchName;
    private String oldRev;
    private String newRev;
    private Action action;

    public Builder from(Account.Id value) {
      this.fromId = value;
      return this;
    }

    public Builder projectName(String projectName) {
      this.projectName = projectName;
      return this;
    }

    public Builder userName(String userName) {
      this.userName = userName;
      return this;
    }

    public Builder branchName(String value) {
      this.branchName = value;
      return this;
    }

    public Builder oldRev(String value) {
      this.oldRev = value;
      return this;
    }

    public Builder newRev(String value) {
      this.newRev = value;
      return this;
    }

    public Builder action(Action action) {
      this.action = action;
      return this;
    }

    /**
     * Each call creates a new object from the builder's current values, so one builder can produce
     * several instances.
     */
    public HistoryGuardEmailData build() {
      return new HistoryGuardEmailData(this);
    }
  }
}
