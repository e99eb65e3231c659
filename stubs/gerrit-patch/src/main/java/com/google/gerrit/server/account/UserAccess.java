// Stand-in for the patched Gerrit's user access type that capability controllers hand out, which
// stock Gerrit 2.14 lacks: the user whose access is asked about.
package com.google.gerrit.server.account;

import com.google.gerrit.server.CurrentUser;

public class UserAccess {
  private final CurrentUser user;

  public UserAccess(CurrentUser user) {
    this.user = user;
  }

  public CurrentUser getUser() {
    return user;
  }
}
