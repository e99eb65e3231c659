// Stand-in for the patched Gerrit's default ref controller, which stock Gerrit 2.14 lacks: it
// answers with stock RefControl's own (non-public) permission checks for the ref.
package com.google.gerrit.server.project;

import java.lang.reflect.Method;

public class DefaultRefController implements RefController {
  public static class Factory implements RefControllerFactory {
    @Override
    public RefController create(EffectiveControl effective) {
      return new DefaultRefController(effective);
    }
  }

  private final EffectiveControl effective;
  private final RefControl refControl;

  DefaultRefController(EffectiveControl effective) {
    this.effective = effective;
    this.refControl = effective.projectControl.controlForRef(effective.refName);
  }

  @Override
  public boolean doCanPerform(String permissionName, boolean block) {
    return call("doCanPerform", new Class<?>[] {String.class, boolean.class, boolean.class},
        permissionName, false, block);
  }

  @Override
  public boolean canForcePerform(String permissionName) {
    return call("canForcePerform", new Class<?>[] {String.class}, permissionName);
  }

  @Override
  public boolean isForceBlocked(String permissionName) {
    return call("isForceBlocked", new Class<?>[] {String.class}, permissionName);
  }

  @Override
  public EffectiveControl getEffective() {
    return effective;
  }

  private boolean call(String name, Class<?>[] types, Object... args) {
    try {
      Method m = RefControl.class.getDeclaredMethod(name, types);
      m.setAccessible(true);
      return (Boolean) m.invoke(refControl, args);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("RefControl." + name, e);
    }
  }
}
