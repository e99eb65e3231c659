/*
 * Renders a project's notification configurations as a grid with a two-row header and one row per
 * configuration, each row built and wired by NotificationConfigTableRow. The table keeps the row
 * objects in display order, so a row's grid index is its list position plus the header height. It
 * also owns the set of transport ids already shown and hands it to every row for duplicate checks.
 * fill must run before rows are added, since it builds the header that this row arithmetic
 * assumes.
 */
package com.galroto.gerrit.client.widgets;

import com.galroto.gerrit.client.Utils;
import com.galroto.gerrit.client.notifications.NotificationConfig;
import com.galroto.gerrit.client.notifications.NotificationConfigResourceInfo;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gerrit.client.Gerrit;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;

import java.util.List;
import java.util.Set;

public class NotificationConfigTable extends Composite {

  static final int NAME_COL = 0;
  static final int NOTIFICATION_TYPES_COL = 1;
  /**
   * Shares index 1 with the types header, which spans two columns; in data rows the refs checkbox
   * sits under its left half.
   */
  static final int REFS_CHANGES_COL = 1;
  static final int HISTORY_PROTECTION_COL = 2;
  static final int DELETE_COL = 3;
  private static final int HEADER_HEIGHT = 2;

  private final FlexTable table;
  private final String pluginName;
  private final String projectName;
  /**
   * Transport ids of the rows currently shown; every row adds to and removes from this same
   * instance.
   */
  private final Set<String> configs = Sets.newHashSet();
  private List<NotificationConfigTableRow> rows;

  public NotificationConfigTable(final String pluginName,
      final String projectName) {
    this.pluginName = pluginName;
    this.projectName = projectName;
    this.table = new FlexTable();
    initWidget(table);
    this.rows = Lists.newArrayList();
  }

  public void clear() {
    table.clear();
  }

  public void fill(final NotificationConfigResourceInfo result) {
    // Resets the grid and both bookkeeping collections, so calling fill again rebuilds from
    // scratch rather than appending.
    table.removeAllRows();
    rows.clear();
    configs.clear();
    table.addStyleName(Gerrit.RESOURCES.css().changeTable());
    table.setWidget(0, NAME_COL, new Label(Utils.M.nameLabel()));
    table.setWidget(0, NOTIFICATION_TYPES_COL, new Label(
        Utils.M.notificationTypesLabel()));
    table.setWidget(0, HISTORY_PROTECTION_COL, new Label(""));
    final FlexTable.FlexCellFormatter fmt = table.getFlexCellFormatter();
    fmt.addStyleName(0, NAME_COL, Gerrit.RESOURCES.css().dataHeader());
    fmt.addStyleName(0, NAME_COL, Utils.R.css().notificationForumNameColumn());
    fmt.addStyleName(0, NOTIFICATION_TYPES_COL, Gerrit.RESOURCES.css().dataHeader());
    fmt.addStyleName(0, NOTIFICATION_TYPES_COL, Utils.R.css().notificationTypesColumn());
    fmt.addStyleName(0, HISTORY_PROTECTION_COL, Gerrit.RESOURCES.css().dataHeader());
    fmt.addStyleName(0, HISTORY_PROTECTION_COL, Utils.R.css().notificationDeleteColumn());
    fmt.setRowSpan(0, NAME_COL, HEADER_HEIGHT);
    // With the types cell covering two columns, header cell 2 in row 0 lies over the delete
    // column.
    fmt.setColSpan(0, NOTIFICATION_TYPES_COL, 2);
    fmt.setRowSpan(0, HISTORY_PROTECTION_COL, HEADER_HEIGHT);
    // The row-spanned first header cell shifts the second header row's cell indexes by one.
    table.setWidget(1, 0, new Label(
        Utils.M.refUpdatesLabel()));
    table.setWidget(1, 1, new Label(
        Utils.M.historyProtectionLabel()));
    fmt.addStyleName(1, 0, Gerrit.RESOURCES.css().dataHeader());
    fmt.addStyleName(1, 1, Gerrit.RESOURCES.css().dataHeader());
    if (result.notifications() == null || result.notifications().length == 0) {
      return;
    }

    rows =
        Lists.newArrayListWithCapacity(result.notifications().length);
    for (final NotificationConfig config : result.notifications()) {
      final NotificationConfigTableRow row =
          new NotificationConfigTableRow(pluginName, projectName, this, configs, config);
      rows.add(row);
      // Repeats the row's own add of a non-empty id, which the set ignores.
      configs.add(config.getTransportId());
    }
  }

  public void addNewRow() {
    final NotificationConfigTableRow row =
        new NotificationConfigTableRow(pluginName, projectName, this, configs);
    rows.add(row);
  }

  void removeRow(final NotificationConfigTableRow row) {
    // The grid index must be taken before the row leaves the list, because it is derived from the
    // list position.
    int rowIndex = getCurrentRowNum(row);
    table.removeRow(rowIndex);
    rows.remove(row);
    configs.remove(row.getTransportId());
  }

  FlexTable.FlexCellFormatter getFlexCellFormatter() {
    return table.getFlexCellFormatter();
  }

  void setWidget(int row, int cell, Widget widget) {
    table.setWidget(row, cell, widget);
  }

  int getRowCount() {
    return table.getRowCount();
  }

  int getCurrentRowNum(NotificationConfigTableRow row) {
    // Example: the first row object in the list maps to grid row 2, just below the two header
    // rows; a row not in the list gives -1 + 2 = 1.
    return this.rows.indexOf(row) + HEADER_HEIGHT;
  }

}
