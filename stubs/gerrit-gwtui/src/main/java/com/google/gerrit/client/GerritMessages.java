// Stand-in for the Gerrit web UI's messages that plug-in screens show (Gerrit's GWT UI is served by no
// registry).
package com.google.gerrit.client;

import com.google.gwt.i18n.client.Messages;

public interface GerritMessages extends Messages {
  @DefaultMessage("{0} | {1}")
  String windowTitle2(String screen, String site);
}
