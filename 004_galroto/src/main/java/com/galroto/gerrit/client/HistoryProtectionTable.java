/*
 * Builds the sortable history table for one project from a RewriteResourceInfo and wires its row
 * buttons to server calls. One ListDataProvider list feeds the table, every sort handler and the
 * delete callback, so sorting or removing a row there redraws the view. Resurrect and delete
 * buttons open a confirmation dialog whose OK triggers a jQuery POST built from the project name
 * stored by getTable, so getTable must run before any button can act.
 */
package com.galroto.gerrit.client;

import com.galroto.gerrit.client.rewrites.RewriteResourceInfo;
import com.galroto.gerrit.client.rewrites.RewriteResourceInfo.BackupRefDetails;
import com.google.gerrit.client.rpc.GerritCallback;
import com.google.gwt.cell.client.ButtonCell;
import com.google.gwt.cell.client.FieldUpdater;
import com.google.gwt.user.cellview.client.CellTable;
import com.google.gwt.user.cellview.client.Column;
import com.google.gwt.user.cellview.client.ColumnSortEvent.ListHandler;
import com.google.gwt.user.cellview.client.TextColumn;
import com.google.gwt.view.client.ListDataProvider;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class HistoryProtectionTable {

    /**
     * Its list is the single row store: the sort handlers wrap this same list and a successful
     * delete removes from it.
     */
    ListDataProvider<BackupRefDetails> dataProvider = new ListDataProvider<BackupRefDetails>();
    /**
     * Set by getTable and read by the native methods to build request URLs.
     */
    private String project;

    public CellTable<BackupRefDetails> getTable(
            final RewriteResourceInfo rewriteResourceInfo) {
        project = rewriteResourceInfo.projectName();

        final CellTable<BackupRefDetails> table = new CellTable<BackupRefDetails>();

        final TextColumn<BackupRefDetails> typeColumn = new TextColumn<BackupRefDetails>() {
            @Override
            public String getValue(final BackupRefDetails brd) {
                return brd.type;
            }
        };

        final TextColumn<BackupRefDetails> refNameColumn =
                new TextColumn<BackupRefDetails>() {
                    @Override
                    public String getValue(final BackupRefDetails brd) {
                        return brd.branch;
                    }
                };
        final TextColumn<BackupRefDetails> userColumn =
                new TextColumn<BackupRefDetails>() {
                    @Override
                    public String getValue(final BackupRefDetails brd) {
                        return brd.username;
                    }
                };

        final TextColumn<BackupRefDetails> dateColumn =
                new TextColumn<BackupRefDetails>() {
                    @Override
                    public String getValue(final BackupRefDetails brd) {
                        return brd.formattedDate;
                    }
                };

        // Shows the commit id with the commit comment as a hover tooltip; with no comment the id
        // is rendered plain.
        final TooltipTextColumn<BackupRefDetails> origCommitIdColumn =
                new TooltipTextColumn<BackupRefDetails>() {
                    public String getValue(final BackupRefDetails brd) {
                        return brd.oldRev;
                    }

                    @Override
                    public String getTooltip(final BackupRefDetails brd) {
                        return brd.oldRevComment;
                    }
                };

        final TooltipTextColumn<BackupRefDetails> newCommitIdColumn =
                new TooltipTextColumn<BackupRefDetails>() {

                    public String getValue(final BackupRefDetails brd) {
                        return brd.newRev;
                    }

                    @Override
                    public String getTooltip(final BackupRefDetails brd) {
                        return brd.newRevComment;
                    }
                };

        // Only these four columns get sort handlers below; the commit id and button columns stay
        // unsortable.
        typeColumn.setSortable(true);
        refNameColumn.setSortable(true);
        userColumn.setSortable(true);
        dateColumn.setSortable(true);

        table.addColumn(typeColumn, Utils.HPC.columnType());
        table.addColumn(refNameColumn, Utils.HPC.columnRefName());
        table.addColumn(userColumn, Utils.HPC.columnUserName());
        table.addColumn(dateColumn, Utils.HPC.columnRewriteDate());
        table.addColumn(origCommitIdColumn, Utils.HPC.columnOrigId());
        table.addColumn(newCommitIdColumn, Utils.HPC.columnNewId());
        // Action columns appear only when the server reports the permission, and have empty
        // headers.
        if (rewriteResourceInfo.canResurrect()) {
            table.addColumn(getResurrectColumn(), "");
        }
        if (rewriteResourceInfo.canDelete()) {
            table.addColumn(getDeleteColumn(), "");
        }
        dataProvider.addDataDisplay(table);

        final List<BackupRefDetails> list = dataProvider.getList();
        list.addAll(rewriteResourceInfo.backupRefInfos());

        // Initial order is newest first, e.g. timestamps 100, 300, 200 become 300, 200, 100.
        Collections.sort(list, REVERSE_DATE_COMPARATOR);
        // Page size equals the initial row count, so every row shows on one page with no pager.
        table.setPageSize(list.size());

        // Each column gets its own ListHandler over the same list; the comparator subclass
        // supplies only the field comparison and inherits null handling.
        table.addColumnSortHandler(getColumnSortHandler(typeColumn, new BackupRefsDetailsComparator() {

            @Override
            public int compareFileds(final BackupRefDetails o1, final BackupRefDetails o2) {
                return o1.type.compareTo(o2.type);
            }
        }));

        table.addColumnSortHandler(getColumnSortHandler(refNameColumn, new BackupRefsDetailsComparator() {

            @Override
            public int compareFileds(final BackupRefDetails o1, final BackupRefDetails o2) {
                return o1.branch.compareTo(o2.branch);
            }
        }));


        table.addColumnSortHandler(getColumnSortHandler(userColumn, new BackupRefsDetailsComparator() {

            @Override
            public int compareFileds(final BackupRefDetails o1, final BackupRefDetails o2) {
                return o1.username.compareTo(o2.username);
            }
        }));

        table.addColumnSortHandler(getColumnSortHandler(dateColumn, new BackupRefsDetailsComparator() {

            @Override
            public int compareFileds(final BackupRefDetails o1, final BackupRefDetails o2) {
                return o1.timestamp.compareTo(o2.timestamp);
            }
        }));

        // Push only sets the sort indicator; the rows are already in descending date order from
        // the sort above.
        table.getColumnSortList().push(dateColumn);

        table.getColumnSortList().push(dateColumn); // pushing again toggles the column to descending order

        return table;
    }

    /**
     * Button column with a constant label; clicking opens the resurrect dialog. The success
     * callback is empty, so the table stays as it was after the server call.
     */
    private Column<BackupRefDetails, String> getResurrectColumn() {
        final ButtonCell resurrectButton = new ButtonCell();
        final Column<BackupRefDetails, String> resurrectColumn = new Column<BackupRefDetails, String>(
                resurrectButton) {
            @Override
            public String getValue(final BackupRefDetails histRev) {
                return Utils.HPC.resurrect();
            }
        };

        resurrectColumn.setFieldUpdater(new FieldUpdater<BackupRefDetails, String>() {
            @Override
            public void update(final int index, final BackupRefDetails hRewrite,
                    final String value) {

                confirmedResurrect(hRewrite, new GerritCallback<String>() {
                    @Override
                    public void onSuccess(final String result) {
                    }
                });
            }

        });
        return resurrectColumn;
    }

    /**
     * Button column that asks for confirmation, then on server success removes that row object
     * from the shared list, which makes the table drop it.
     */
    private Column<BackupRefDetails, String> getDeleteColumn() {
        final ButtonCell deleteButton = new ButtonCell();
        final Column<BackupRefDetails, String> deleteColumn = new Column<BackupRefDetails, String>(
                deleteButton) {
            @Override
            public String getValue(final BackupRefDetails histRev) {
                return Utils.HPC.deletePermanently();
            }
        };

        deleteColumn.setFieldUpdater(new FieldUpdater<BackupRefDetails, String>() {
            @Override
            public void update(final int index, final BackupRefDetails hRewrite,
                    final String value) {

                confirmedRemoveBackupRef(hRewrite, new GerritCallback<String>() {
                    @Override
                    public void onSuccess(final String result) {
                        dataProvider.getList().remove(hRewrite);
                    }
                });
            }

        });
        return deleteColumn;
    }

    /**
     * Wraps dataProvider.getList() itself, not a copy, so a header click reorders the displayed
     * rows in place.
     */
    private ListHandler<BackupRefDetails> getColumnSortHandler(final TextColumn<BackupRefDetails> column,
            final BackupRefsDetailsComparator comparator) {
        final ListHandler<BackupRefDetails> typeColumnSortHandler = new ListHandler<BackupRefDetails>(
                dataProvider.getList());
        typeColumnSortHandler.setComparator(column, comparator);
        return typeColumnSortHandler;
    }

    /**
     * Null-safe base ordering: the same reference compares equal, a null sorts before any row, and
     * compareFileds is only called with two non-null rows.
     */
    private abstract static class BackupRefsDetailsComparator implements Comparator<BackupRefDetails> {
        @Override
        public int compare(final BackupRefDetails o1, final BackupRefDetails o2) {
            if (o1 == o2) {
                return 0;
            }

            if (o1 == null) {
                return -1;
            }

            if (o2 == null) {
                return 1;
            }

            return compareFileds(o1, o2);
        }

        public abstract int compareFileds(final BackupRefDetails o1, final BackupRefDetails o2);

    }

    /**
     * Arguments are swapped, so a later timestamp sorts first.
     */
    private static final Comparator<BackupRefDetails> REVERSE_DATE_COMPARATOR =
            new Comparator<BackupRefDetails>() {
                @Override
                public int compare(final BackupRefDetails o1, final BackupRefDetails o2) {
                    return o2.timestamp.compareTo(o1.timestamp);
                }
            };


    // Private methods ****************************

    private void confirmedResurrect(final BackupRefDetails backupRefDetails,
            final GerritCallback<String> callback) {
        // OK passes the branch name typed in the dialog and the backup's old revision to
        // resurrect; Cancel only closes the dialog, and the callback never runs.
        final ResurrectBranchDialog confirmationDialog = new ResurrectBranchDialog(
                Utils.HPC.resurrectDialogTitle(), backupRefDetails,
                new ResurrectBranchDialog.ResurrectCallback() {

                    @Override
                    public void onOk(final String newBranchName) {
                        resurrect(newBranchName, backupRefDetails.oldRev, callback);
                    }
                });
        confirmationDialog.center();
    }

    /**
     * POSTs {"rev": oldRev} as JSON to the plugin's resurrect path, with the project and branch
     * names URL-encoded into it. On success the parsed response goes to the callback; on failure
     * an alert shows the branch, HTTP status and status text, and the callback is not called.
     */
    private native void resurrect(String branch, String oldRev, GerritCallback<String> callback) /*-{
        $wnd.jQuery.ajax({
            type: 'POST', dataType: 'JSON', contentType: 'application/json', url: '/plugins/history-protection/a/projects/'+encodeURIComponent(this.@com.galroto.gerrit.client.HistoryProtectionTable::project)+'/resurrect@.'+encodeURIComponent(branch),
            data: JSON.stringify({ "rev" : oldRev }),
            success: function(data) { callback.@com.google.gerrit.client.rpc.GerritCallback::onSuccess(Ljava/lang/Object;)(data); },
            error: function(data) { alert("Failed to re-create branch "+branch + " "+data.status+" "+data.statusText); }
        });
    }-*/;

    private void confirmedRemoveBackupRef(final BackupRefDetails hRewrite,
            final GerritCallback<String> callback) {
        // Same pattern as resurrect: OK sends the row's backup ref name to removeBackupRef with
        // the callback that drops the row.
        final DeleteBranchDialog confirmationDialog = new DeleteBranchDialog(
                CommonUtils.C.branchDeletionDialogTitle(), hRewrite, new DeleteBranchDialog.DeleteCallback() {
                    @Override
                    public void onOk() {
                        removeBackupRef(hRewrite.backupRef, callback);
                    }
                });
        confirmationDialog.center();
    }

    /**
     * POSTs {"backup_name": backupRef} to /a/projects/<project>/history-protection~operations, the view
     * that deletes a backup ref. The callback runs only on success; on error an alert is shown and the row stays.
     */
    private native void removeBackupRef(String backupRef, GerritCallback<String> callback) /*-{
        $wnd.jQuery.ajax({
            type: 'POST', dataType: 'text', contentType: 'application/json', url: '/a/projects/'+encodeURIComponent(this.@com.galroto.gerrit.client.HistoryProtectionTable::project)+'/history-protection~operations',
            data: JSON.stringify({ "backup_name" : backupRef }),
            success: $entry(function(data) { callback.@com.google.gerrit.client.rpc.GerritCallback::onSuccess(Ljava/lang/Object;)(data); }),
            error: function(data) { alert("Failed to remove backup ref: "+backupRef + " "+data.status+" "+data.statusText); }
        });
    }-*/;

}
