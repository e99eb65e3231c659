// Stand-in for the Gerrit web UI's confirmation callback (Gerrit's GWT UI is served by no registry).
package com.google.gerrit.client;

public abstract class ConfirmationCallback {
  public abstract void onOk();
}
