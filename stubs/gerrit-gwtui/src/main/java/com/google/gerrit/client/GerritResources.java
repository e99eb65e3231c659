// Stand-in for the Gerrit web UI's resources (Gerrit's GWT UI is served by no registry).
package com.google.gerrit.client;

import com.google.gwt.resources.client.ClientBundle;

public interface GerritResources extends ClientBundle {
  @Source("gerrit.css")
  GerritCss css();
}
