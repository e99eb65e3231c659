// Stand-in for the patched Gerrit's account data from a realm backend, which stock Gerrit 2.14
// lacks. Called members only.
package com.google.gerrit.server.auth;

import java.util.Collections;
import java.util.Set;

public final class UserData {
  private final String username;
  private final String displayName;
  private final String emailAddress;
  private final String externalId;
  private final Set<String> alternateEmails;

  private UserData(Builder b) {
    this.username = b.username;
    this.displayName = b.displayName;
    this.emailAddress = b.emailAddress;
    this.externalId = b.externalId;
    this.alternateEmails = Collections.unmodifiableSet(b.alternateEmails);
  }

  public String getUsername() {
    return username;
  }

  public String getDisplayName() {
    return displayName;
  }

  public String getEmailAddress() {
    return emailAddress;
  }

  public String getExternalId() {
    return externalId;
  }

  public Set<String> getAlternateEmails() {
    return alternateEmails;
  }

  public static class Builder {
    private final String username;
    private String displayName;
    private String emailAddress;
    private String externalId;
    private Set<String> alternateEmails = Collections.emptySet();

    public Builder(String username) {
      this.username = username;
    }

    public Builder setDisplayName(String displayName) {
      this.displayName = displayName;
      return this;
    }

    public Builder setEmailAddress(String emailAddress) {
      this.emailAddress = emailAddress;
      return this;
    }

    public Builder setExternalId(String externalId) {
      this.externalId = externalId;
      return this;
    }

    public Builder setAlternateEmails(Set<String> alternateEmails) {
      this.alternateEmails = alternateEmails;
      return this;
    }

    public UserData build() {
      return new UserData(this);
    }
  }
}
