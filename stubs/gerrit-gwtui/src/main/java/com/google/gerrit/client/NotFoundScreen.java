// Stand-in for the Gerrit web UI's not-found screen (Gerrit's GWT UI is served by no registry).
package com.google.gerrit.client;

import com.google.gwt.user.client.ui.Label;

public class NotFoundScreen extends Label {
  public NotFoundScreen() {
    super("The page you requested was not found, or you do not have permission to view this page.");
  }
}
