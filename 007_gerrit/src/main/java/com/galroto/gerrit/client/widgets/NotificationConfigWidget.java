/*
 * Top-level panel for a project's notification settings. refresh reads the configuration from the
 * server and, on success, rebuilds the panel as the table followed by an add button, then fills
 * the table. The same table instance is reused across refreshes and relies on fill to reset it. A
 * server error with code 1 replaces everything with a no-rights message; other errors go to the
 * base callback.
 */
package com.galroto.gerrit.client.widgets;

import com.galroto.gerrit.client.CommonUtils;
import com.galroto.gerrit.client.Utils;
import com.galroto.gerrit.client.notifications.NotificationCallback;
import com.galroto.gerrit.client.notifications.NotificationConfig;
import com.galroto.gerrit.client.notifications.NotificationConfigResourceInfo;
import com.google.common.base.Function;
import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.VerticalPanel;

public class NotificationConfigWidget extends Composite {

  /**
   * Names a config by its transport id in messages, and gives null for a null config.
   */
  private static final Function<NotificationConfig, String> FORUM_ID_TRANSLATOR =
      new Function<NotificationConfig, String>() {

        @Override
        public String apply(NotificationConfig input) {
          if (input == null) {
            return null;
          }
          return input.getTransportId();
        }

      };

  private final Panel widget;
  private final String pluginName;
  private final String projectName;
  private final NotificationConfigTable notifcationTable;

  public NotificationConfigWidget(final String pluginName,
      final String projectName) {
    this.pluginName = pluginName;
    this.projectName = projectName;
    notifcationTable =
        new NotificationConfigTable(pluginName, projectName);
    widget = new VerticalPanel();
    initWidget(widget);
  }

  public void refresh() {
    NotificationConfigResourceInfo.getNotificationConfig(
        pluginName, projectName,
        new NotificationCallback(Utils.M.readingOperation(),
            FORUM_ID_TRANSLATOR) {

          @Override
          protected void
              onOperationSuccess(NotificationConfigResourceInfo result) {
            initView();
            notifcationTable.fill(result);
          }

          @Override
          protected void
              displayErrorMsg(NotificationConfigResourceInfo result) {
            // Error code 1: the user may not configure notifications.
            if (result.errorCode() == 1) {
              // Clearing drops any earlier table and buttons so that only the message remains.
              widget.clear();
              widget.add(new Label(Utils.M.hasNoRightsToConfigureNotifications()));
              return;
            }
            super.displayErrorMsg(result);
          }

        });
  }

  private void initView() {
    // Clearing first keeps repeated refreshes from stacking copies of the table and button.
    widget.clear();
    Panel actions = new HorizontalPanel();
    actions.add(new Button(Utils.M.addNewButton(), new ClickHandler() {

          @Override
          public void onClick(ClickEvent event) {
            // New rows start unnamed and show a suggest box; nothing is sent to the server until a
            // title is picked.
            notifcationTable.addNewRow();
          }
        }));
    widget.add(notifcationTable);
    widget.add(actions);
    alignLeft(actions.getElement());
    alignLeft(notifcationTable.getElement());
  }

  private void alignLeft(Element element) {
    element.addClassName(CommonUtils.R.css().alignLeftiest());
  }

}
