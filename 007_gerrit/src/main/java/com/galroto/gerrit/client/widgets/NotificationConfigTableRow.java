/*
 * Builds and drives one grid row of the notification table: a name cell, refs-updates and
 * history-protection checkboxes, and a delete button, all acting on one NotificationConfig. A row
 * for an existing configuration shows its title as a label. A new row shows a suggest box instead,
 * and picking a title resolves the transport id and saves the config, after which the box is
 * swapped for a label. Each checkbox change is applied to the config at once, sent to the server,
 * and rolled back if the update fails or returns an error. The shared id set is checked so that a
 * transport already listed is refused.
 */
package com.galroto.gerrit.client.widgets;

import com.galroto.gerrit.client.OkDialog;
import com.galroto.gerrit.client.Utils;
import com.galroto.gerrit.client.notifications.NotificationCallback;
import com.galroto.gerrit.client.notifications.NotificationConfig;
import com.galroto.gerrit.client.notifications.NotificationConfigResourceInfo;
import com.galroto.gerrit.client.notifications.NotificationDelete;
import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.gerrit.client.ConfirmationCallback;
import com.google.gerrit.client.Gerrit;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.HasEnabled;
import com.google.gwt.user.client.ui.HasValue;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.SuggestOracle;

import java.util.Set;

class NotificationConfigTableRow {

  private final CheckBox hp;
  private final CheckBox refsChanges;
  private final String pluginName;
  private final String projectName;
  private final Set<String> configs;
  private final NotificationConfig config;
  private final NotificationConfigTable table;
  /**
   * The handlers give the generic save a way to read and write one boolean field of the config,
   * used both to apply a change and to roll it back.
   */
  private final ConfigHandler<Boolean> hpHandler;
  private final ConfirmationCallback duplicateRowCallback;
  private final ConfigHandler<Boolean> refsChangesHandler;
  private final Function<NotificationConfig, String> forumIdTranslator;
  /**
   * Non-null only while the row is still unnamed; the success handler of the name save sets it to
   * null.
   */
  private NotificationConfigNameSuggest labelBox;

  public NotificationConfigTableRow(final String pluginName,
      final String projectName,
      final NotificationConfigTable notificationConfigTable,
      final Set<String> configs) {
    // A fresh config has no transport id, so the row starts with a suggest box.
    this(pluginName, projectName, notificationConfigTable, configs, NotificationConfig.create());
  }

  public NotificationConfigTableRow(final String pluginName,
      final String projName, final NotificationConfigTable notificationTable,
      final Set<String> cfgs, final NotificationConfig cfg) {
    table = notificationTable;
    config = cfg;
    projectName = projName;
    this.pluginName = pluginName;
    this.configs = cfgs;
    // Chosen from the duplicate warning, this drops the unsaved row entirely.
    this.duplicateRowCallback = new ConfirmationCallback() {

      @Override
      public void onOk() {
        table.removeRow(NotificationConfigTableRow.this);
      }
    };

    this.refsChangesHandler = new ConfigHandler<Boolean>() {

      @Override
      Boolean getValue() {
        return config.getRefUpdates();
      }

      @Override
      void setValue(Boolean newValue) {
        config.setRefUpdates(newValue);
      }
    };

    this.hpHandler = new ConfigHandler<Boolean>() {

      @Override
      Boolean getValue() {
        return config.getHistoryProtection();
      }

      @Override
      void setValue(Boolean newValue) {
        config.setHistoryProtection(newValue);
      }
    };

    // The current row count is the index of the row being appended. This matches getCurrentRowNum
    // because the table adds this row to its list right after construction.
    int rowNum = table.getRowCount();
    addTransportLabel(table, rowNum, cfg);
    refsChanges =
        addColumn(table, rowNum, NotificationConfigTable.REFS_CHANGES_COL, config.getRefUpdates(),
            new ValueChangeHandler<Boolean>() {

              @Override
              public void onValueChange(ValueChangeEvent<Boolean> event) {
                // Stays disabled until the request callback re-enables it, so another toggle
                // cannot start a second update in the meantime.
                refsChanges.setEnabled(false);
                save(refsChanges, refsChanges, event.getValue(), refsChangesHandler);
              }
            });

    hp =
        addColumn(table, rowNum, NotificationConfigTable.HISTORY_PROTECTION_COL,
            config.getHistoryProtection(),
            new ValueChangeHandler<Boolean>() {

              @Override
              public void onValueChange(ValueChangeEvent<Boolean> event) {
                hp.setEnabled(false);
                save(hp, hp, event.getValue(), hpHandler);
              }
            });

    // Names a config in messages: this row's title when the config is this row's transport and a
    // title is set, otherwise the raw transport id.
    forumIdTranslator = new Function<NotificationConfig, String>() {

      @Override
      public String apply(NotificationConfig input) {
        if (input.getTransportId().equals(config.getTransportId())
            && !Strings.isNullOrEmpty(config.getTitle())) {
          return config.getTitle();
        }
        return input.getTransportId();
      }

    };

    table.setWidget(
        rowNum,
        NotificationConfigTable.DELETE_COL,
        new Button(Utils.M.deleteButton(), new ClickHandler() {

          @Override
          public void onClick(ClickEvent event) {
            final String transportId = config.getTransportId();
            // A row that still shows the suggest box and has no id was never stored, so it is
            // removed locally without a request.
            if (labelBox != null && Strings.isNullOrEmpty(transportId)) {
              configs.remove(transportId);
              table.removeRow(NotificationConfigTableRow.this);
              return;
            }

            final NotificationDelete delete = NotificationDelete.create();
            delete.setTransportId(config.getTransportId());

            // The row leaves the grid and the id set only after the server confirms the delete.
            NotificationConfigResourceInfo.delteNotificationConfig(
                pluginName, projectName, delete,
                new NotificationCallback(Utils.M.deleteOperation(),
                    forumIdTranslator) {

              @Override
              protected void
                  onOperationSuccess(NotificationConfigResourceInfo result) {
                configs.remove(transportId);
                table.removeRow(NotificationConfigTableRow.this);
              }

            });

          }
        }));

    // Every cell gets the table's data-cell style, and the name cell is also marked as the
    // leftmost.
    final FlexTable.FlexCellFormatter fmt = table.getFlexCellFormatter();
    fmt.addStyleName(rowNum, NotificationConfigTable.NAME_COL, Gerrit.RESOURCES.css().dataCell());
    fmt.addStyleName(rowNum, NotificationConfigTable.NAME_COL, Gerrit.RESOURCES.css().leftMostCell());
    fmt.addStyleName(rowNum, NotificationConfigTable.REFS_CHANGES_COL, Gerrit.RESOURCES.css().dataCell());
    fmt.addStyleName(rowNum, NotificationConfigTable.HISTORY_PROTECTION_COL, Gerrit.RESOURCES.css().dataCell());
    fmt.addStyleName(rowNum, NotificationConfigTable.DELETE_COL, Gerrit.RESOURCES.css().dataCell());
    fmt.addStyleName(rowNum, NotificationConfigTable.DELETE_COL, Utils.R.css().notificationDeleteCell());
  }

  String getTransportId() {
    return config.getTransportId();
  }

  private boolean ensureTransportId() {
    // An id picked in the suggest box replaces one already in the config; with neither, the method
    // reports failure.
    if (hasTransportId() || (labelBox != null && !Strings.isNullOrEmpty(labelBox.getId()))) {
      if (labelBox != null && !Strings.isNullOrEmpty(labelBox.getId())) {
        config.setTransportId(labelBox.getId());
      }
    } else {
      return false;
    }
    return true;
  }

  /**
   * Persists a newly named row, and does nothing if no id can be resolved. On success the suggest
   * box is replaced by the title label and the id joins the shared set, so later rows see it as
   * taken.
   */
  private void save(final HasEnabled state) {
    if (!ensureTransportId()) {
      return;
    }

    NotificationConfigResourceInfo.updateNotificationConfig(
        pluginName, projectName, config,
        new NotificationRowCallback(Utils.M.updateOperation(), state,
            forumIdTranslator) {

          @Override
          protected void
              onOperationSuccess(NotificationConfigResourceInfo result) {
            if (labelBox != null) {
              labelBox = null;
              int rowNum = table.getCurrentRowNum(NotificationConfigTableRow.this);
              table.setWidget(rowNum, NotificationConfigTable.NAME_COL, new Label(config.getTitle()));
              configs.add(config.getTransportId());
            }
          }

        });
  }

  /**
   * Applies newValue to the config before sending it and keeps the old value, so both the checkbox
   * and the config can be put back if the update fails or the server reports an error.
   */
  private <T> void save(final HasEnabled state,
      final HasValue<T> valueHolder,
      final T newValue, final ConfigHandler<T> handler) {
    if (!ensureTransportId()) {
      // Without an id nothing is sent; the checkbox is re-enabled and shows the config's stored
      // value again.
      state.setEnabled(true);
      valueHolder.setValue(handler.getValue());
      return;
    }

    final T oldValue = handler.getValue();
    handler.setValue(newValue);
    NotificationConfigResourceInfo.updateNotificationConfig(
        pluginName, projectName, config,
        new NotificationRowCallback(Utils.M.updateOperation(), state,
            forumIdTranslator) {

          @Override
          public void onFailure(Throwable caught) {
            // super re-enables the checkbox before the value is restored.
            super.onFailure(caught);
            valueHolder.setValue(oldValue);
            handler.setValue(oldValue);
          }

          @Override
          protected void
              displayErrorMsg(NotificationConfigResourceInfo result) {
            super.displayErrorMsg(result);
            valueHolder.setValue(oldValue);
            handler.setValue(oldValue);
          }

        });
  }

  private CheckBox addColumn(final NotificationConfigTable table,
      final int rowNum, final int column, final boolean status,
      final ValueChangeHandler<Boolean> handler) {
    final CheckBox checkbox = newCheckbox(status, handler);
    table.setWidget(rowNum, column, checkbox);
    return checkbox;
  }

  private boolean hasTransportId() {
    return !Strings.isNullOrEmpty(config.getTransportId());
  }

  private void addTransportLabel(final NotificationConfigTable table,
      final int rowNum,
      final NotificationConfig cfg) {
    if (hasTransportId()) {
      // Existing configs register their id at once, so new rows cannot pick the same transport.
      table.setWidget(rowNum, NotificationConfigTable.NAME_COL, new Label(cfg.getTitle()));
      this.configs.add(cfg.getTransportId());
    } else {
      labelBox =
          new NotificationConfigNameSuggest(new NotificationConfigNameSuggestOracle(pluginName,
              projectName));
      labelBox.addSelectionHandler(new SelectionHandler<SuggestOracle.Suggestion>() {

        @Override
        public void onSelection(SelectionEvent<SuggestOracle.Suggestion> event) {
          String transportId = labelBox.getId();
          final String transportName = labelBox.getText();
          // A transport already in the table brings up a warning whose OK removes this row instead
          // of saving.
          if (!configs.contains(transportId)) {
            config.setTitle(transportName);
            save(labelBox);
          } else {
            OkDialog info = new OkDialog(Utils.M.configurationWarning(),
                Utils.M.configurationAlreadyExists(transportName),
                duplicateRowCallback);
            info.center();
          }
        }
      });
      table.setWidget(rowNum, NotificationConfigTable.NAME_COL, labelBox);
    }
  }

  private CheckBox newCheckbox(final boolean status,
      final ValueChangeHandler<Boolean> handler) {
    final CheckBox checkBox = new CheckBox();
    checkBox.addValueChangeHandler(handler);
    // Set after the handler is attached, but setValue without fireEvents raises no change event,
    // so the initial state does not trigger a save.
    checkBox.setValue(status);
    return checkBox;
  }

  /**
   * Re-enables the widget that started the request on success, on failure and on a server-reported
   * error, then defers to the base callback.
   */
  private class NotificationRowCallback extends NotificationCallback {

    private final HasEnabled state;

    public NotificationRowCallback(final String operation,
        HasEnabled state, Function<NotificationConfig, String> forumIdTranslator) {
      super(operation, forumIdTranslator);
      this.state = state;
    }

    /**
     * Empty here; callers override it for their own success work.
     */
    @Override
    protected void onOperationSuccess(NotificationConfigResourceInfo result) {}

    @Override
    public void onSuccess(NotificationConfigResourceInfo result) {
      this.state.setEnabled(true);
      super.onSuccess(result);
    }

    @Override
    public void onFailure(Throwable caught) {
      this.state.setEnabled(true);
      super.onFailure(caught);
    }

    @Override
    protected void displayErrorMsg(NotificationConfigResourceInfo result) {
      this.state.setEnabled(true);
      super.displayErrorMsg(result);
    }

  }

  private abstract class ConfigHandler<T> {

    abstract T getValue();

    abstract void setValue(T newValue);

  }

}
