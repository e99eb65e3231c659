// Stand-in for the Gerrit web UI's Gerrit class (Gerrit's GWT UI is served by no registry): the UI's shared
// constants and its style sheet, which plug-in screens use for their tables and headers.
package com.google.gerrit.client;

import com.google.gwt.core.client.GWT;

public class Gerrit {
  public static final GerritConstants C = GWT.create(GerritConstants.class);
  public static final GerritResources RESOURCES = GWT.create(GerritResources.class);
}
