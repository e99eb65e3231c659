// Stand-in for the patched Gerrit's effective ref control (the project control of the user and
// the ref a permission is asked for), which stock Gerrit 2.14 lacks.
package com.google.gerrit.server.project;

public class EffectiveControl {
  public final ProjectControl projectControl;
  public final String refName;

  public EffectiveControl(ProjectControl projectControl, String refName) {
    this.projectControl = projectControl;
    this.refName = refName;
  }
}
