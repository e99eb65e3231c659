// Stand-in for the patched Gerrit's capability controller hook, which stock Gerrit 2.14 lacks.
// Called members only.
package com.google.gerrit.server.account;

import com.google.gerrit.server.CurrentUser;

public interface UserCapabilityController {
  boolean canPerform(String permissionName);

  boolean canAdministrateServer();

  UserAccess getUserAccess();

  CurrentUser getCurrentUser();
}
