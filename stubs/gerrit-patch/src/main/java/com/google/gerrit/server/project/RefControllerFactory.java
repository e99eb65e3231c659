// Stand-in for the patched Gerrit's ref controller factory (a DynamicItem there), which stock
// Gerrit 2.14 lacks. Called members only.
package com.google.gerrit.server.project;

public interface RefControllerFactory {
  RefController create(EffectiveControl effective);
}
