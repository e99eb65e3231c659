/*
 * Confirmation dialog for permanently deleting a backup ref: it shows a localized message naming
 * the ref and runs the callback's onOk when OK is pressed, while the base class builds the buttons
 * and hides the dialog on either one.
 */
package com.galroto.gerrit.client;

import com.galroto.gerrit.client.rewrites.RewriteResourceInfo.BackupRefDetails;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.FlowPanel;

public class DeleteBranchDialog extends
        HistoryProtectionConfirmationDialog<DeleteBranchDialog.DeleteCallback> {

    public DeleteBranchDialog(final String dialogTitle,
            final BackupRefDetails rewrite, final DeleteCallback callback) {
        super(dialogTitle, rewrite, callback);
    }

    @Override
    protected String getMessageString(final BackupRefDetails rewrite) {
        // Escaped here because the base class inserts this string as raw HTML.
        return Utils.HPM.deleteDialog(SafeHtmlUtils.htmlEscape(rewrite.backupRef));
    }

    @Override
    protected void customizeMessageBody(final FlowPanel center,
            final BackupRefDetails rewrite, final DeleteCallback callback) {
        // Adds to the base class's OK handler, which hides the dialog; Cancel only hides, so onOk
        // is never called for it.
        okButton.addClickHandler(new ClickHandler() {

            @Override
            public void onClick(ClickEvent event) {
                callback.onOk();
            }
        });
    }

    public interface DeleteCallback extends HistoryProtectionConfirmationDialog.Callback {
        void onOk();
    }
}
