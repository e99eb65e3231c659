// Stand-in for the patched Gerrit's ref permission controller hook, which stock Gerrit 2.14
// lacks. Called members only.
package com.google.gerrit.server.project;

public interface RefController {
  boolean doCanPerform(String permissionName, boolean block);

  boolean canForcePerform(String permissionName);

  boolean isForceBlocked(String permissionName);

  EffectiveControl getEffective();
}
