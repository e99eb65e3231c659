// Stand-in for the patched Gerrit's realm extension point, which stock Gerrit 2.14 lacks: a
// backend that owns some account UUIDs and returns their user data. Called members only.
package com.google.gerrit.server.auth;

public interface RealmBackend {
  boolean handles(AuthUser.UUID uuid);

  UserData getUserData(AuthUser user);
}
