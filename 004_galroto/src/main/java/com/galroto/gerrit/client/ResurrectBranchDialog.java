/*
 * Confirmation dialog for re-creating a branch from a backup ref: it adds a text box for the new
 * branch name and, on OK, hands that name to the callback while the base class hides the dialog.
 */
package com.galroto.gerrit.client;

import com.galroto.gerrit.client.rewrites.RewriteResourceInfo.BackupRefDetails;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwtexpui.safehtml.client.SafeHtmlBuilder;

public class ResurrectBranchDialog extends
        HistoryProtectionConfirmationDialog<ResurrectBranchDialog.ResurrectCallback> {

    public ResurrectBranchDialog(final String dialogTitle,
            final BackupRefDetails rewrite,
            final ResurrectCallback callback) {
        super(dialogTitle, rewrite, callback);
    }

    @Override
    protected String getMessageString(final BackupRefDetails rewrite) {
        // Escaped because the base class inserts the message as raw HTML.
        return Utils.HPM.resurrectDialog(SafeHtmlUtils.htmlEscape(rewrite.backupRef));
    }

    @Override
    protected void customizeMessageBody(final FlowPanel center,
            final BackupRefDetails rewrite, final ResurrectCallback callback) {
        final TextBox branchName = new TextBox();
        center.add(branchName);
        // An empty paragraph spaces the text box from the buttons, which the base class adds after
        // this hook.
        center.add(new SafeHtmlBuilder().openElement("p").closeElement("p").toBlockWidget());
        okButton.addClickHandler(new ClickHandler() {

            @Override
            public void onClick(ClickEvent event) {
                // Read at click time, so the callback gets whatever was typed, possibly an empty
                // string.
                callback.onOk(branchName.getValue());
            }
        });
    }

    public interface ResurrectCallback extends HistoryProtectionConfirmationDialog.Callback {
        void onOk(String newBranchName);
    }
}
