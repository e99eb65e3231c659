/*
 * Wraps a suggest box driven by the notification-name oracle so that a row can pick a transport by
 * its title. The box text is the title, and getId turns that title back into an id through the map
 * the oracle fills as suggestions arrive.
 */
package com.galroto.gerrit.client.widgets;

import com.galroto.gerrit.client.Utils;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HasEnabled;
import com.google.gwt.user.client.ui.SuggestBox;
import com.google.gwt.user.client.ui.SuggestOracle;

public class NotificationConfigNameSuggest extends Composite implements HasEnabled {

  private final NotificationConfigNameSuggestOracle oracle;
  private final SuggestBox box;

  public NotificationConfigNameSuggest(NotificationConfigNameSuggestOracle oracle) {
    this.oracle = oracle;
    this.box = new SuggestBox(oracle);
    this.initWidget(this.box);
    this.box.addStyleName(Utils.R.css().notificationSuggestBox());
  }

  /**
   * Returns null when the text was typed rather than picked, or was never among the suggestions
   * received.
   */
  public String getId() {
    return oracle.getIdForTile(box.getText());
  }

  public void addSelectionHandler(SelectionHandler<SuggestOracle.Suggestion> selectionHandler) {
    box.addSelectionHandler(selectionHandler);
  }

  public String getText() {
    return box.getText();
  }

  @Override
  public void setEnabled(boolean enabled) {
    this.box.setEnabled(enabled);
  }

  @Override
  public boolean isEnabled() {
    return this.box.isEnabled();
  }

}
