// Stand-in for the patched Gerrit's capability controller factory (a DynamicItem there), which
// stock Gerrit 2.14 lacks. Called members only.
package com.google.gerrit.server.account;

import com.google.gerrit.server.CurrentUser;

public interface UserCapabilityControllerFactory {
  UserCapabilityController create(CurrentUser user);
}
