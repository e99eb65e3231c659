// Stand-in for the Gerrit web UI's constants that plug-in screens show (Gerrit's GWT UI is served by no
// registry).
package com.google.gerrit.client;

import com.google.gwt.i18n.client.Constants;

public interface GerritConstants extends Constants {
  @DefaultStringValue("OK")
  String confirmationDialogOk();

  @DefaultStringValue("Cancel")
  String confirmationDialogCancel();

  @DefaultStringValue("Branch Deletion Confirmation")
  String branchDeletionDialogTitle();
}
