// Stand-in for the Gerrit web UI's admin messages that plug-in screens show (Gerrit's GWT UI is served by no
// registry).
package com.google.gerrit.client.admin;

import com.google.gwt.i18n.client.Messages;

public interface AdminMessages extends Messages {
  @DefaultMessage("Project {0}")
  String project(String name);
}
