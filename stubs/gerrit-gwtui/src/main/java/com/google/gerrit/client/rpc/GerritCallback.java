// Stand-in for the Gerrit web UI's callback base (Gerrit's GWT UI is served by no registry): a failed call
// shows its message in an error dialog.
package com.google.gerrit.client.rpc;

import com.google.gerrit.client.ErrorDialog;
import com.google.gwt.user.client.rpc.AsyncCallback;

public abstract class GerritCallback<T> implements AsyncCallback<T> {
  @Override
  public abstract void onSuccess(T result);

  @Override
  public void onFailure(Throwable caught) {
    new ErrorDialog(caught.getMessage()).center();
  }
}
