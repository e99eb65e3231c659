// Stand-in for the patched Gerrit's default capability controller, which stock Gerrit 2.14
// lacks: it answers from the user's stock CapabilityControl.
package com.google.gerrit.server.account;

import com.google.gerrit.server.CurrentUser;

public class DefaultUserCapabilityController implements UserCapabilityController {
  public static class Factory implements UserCapabilityControllerFactory {
    @Override
    public UserCapabilityController create(CurrentUser user) {
      return new DefaultUserCapabilityController(user);
    }
  }

  private final CurrentUser user;

  DefaultUserCapabilityController(CurrentUser user) {
    this.user = user;
  }

  @Override
  public boolean canPerform(String permissionName) {
    return user.getCapabilities().canPerform(permissionName);
  }

  @Override
  public boolean canAdministrateServer() {
    return user.getCapabilities().canAdministrateServer();
  }

  @Override
  public UserAccess getUserAccess() {
    return new UserAccess(user);
  }

  @Override
  public CurrentUser getCurrentUser() {
    return user;
  }
}
