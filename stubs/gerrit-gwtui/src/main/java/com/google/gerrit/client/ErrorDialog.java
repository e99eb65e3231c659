// Stand-in for the Gerrit web UI's error dialog (Gerrit's GWT UI is served by no registry): a modal dialog
// with the message and a Close button.
package com.google.gerrit.client;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwtexpui.user.client.AutoCenterDialogBox;

public class ErrorDialog extends AutoCenterDialogBox {
  public ErrorDialog(String message) {
    super(false, true);
    setGlassEnabled(true);
    setText("Code Review - Error");
    FlowPanel body = new FlowPanel();
    Label text = new Label(message);
    text.getElement().setClassName("errorDialogMessage");
    body.add(text);
    body.add(new Button("Close", new ClickHandler() {
      @Override
      public void onClick(ClickEvent event) {
        hide();
      }
    }));
    setWidget(body);
  }
}
