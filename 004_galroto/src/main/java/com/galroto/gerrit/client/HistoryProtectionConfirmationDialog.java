/*
 * Base for modal confirm-or-cancel dialogs about a backup ref. The constructor lays out a
 * paragraph from getMessageString, then whatever customizeMessageBody adds, then the OK and Cancel
 * buttons, and both buttons hide the dialog. Subclasses attach their own OK action in
 * customizeMessageBody, and callers show the dialog through center, which also registers it with
 * GlobalKey and focuses Cancel.
 */
package com.galroto.gerrit.client;

import com.galroto.gerrit.client.rewrites.RewriteResourceInfo.BackupRefDetails;
import com.google.gerrit.client.Gerrit;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwtexpui.globalkey.client.GlobalKey;
import com.google.gwtexpui.safehtml.client.SafeHtmlBuilder;
import com.google.gwtexpui.user.client.AutoCenterDialogBox;

public abstract class HistoryProtectionConfirmationDialog
        <T extends HistoryProtectionConfirmationDialog.Callback> extends
        AutoCenterDialogBox {

    /**
     * Protected so subclasses can add handlers; it is created before customizeMessageBody runs.
     */
    protected Button okButton;
    protected Button cancelButton;

    public HistoryProtectionConfirmationDialog(final String dialogTitle,
            final BackupRefDetails rewrite, final T callback) {
        super(false, true);
        setGlassEnabled(true);
        setText(dialogTitle);


        final FlowPanel buttons = new FlowPanel();
        okButton = new Button();
        okButton.setText(Gerrit.C.confirmationDialogOk());
        okButton.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(final ClickEvent event) {
                hide();
            }
        });
        buttons.add(okButton);

        cancelButton = new Button();
        cancelButton.getElement().getStyle().setMarginLeft(300, Style.Unit.PX);
        cancelButton.setText(Gerrit.C.confirmationDialogCancel());
        cancelButton.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(final ClickEvent event) {
                hide();
            }
        });
        buttons.add(cancelButton);

        final SafeHtmlBuilder bodyText = new SafeHtmlBuilder();
        bodyText.openElement("p");
        // asis inserts the message without escaping, so each subclass must escape any values it
        // embeds.
        bodyText.append(SafeHtmlBuilder.asis(getMessageString(rewrite)));
        bodyText.closeElement("p");

        final HTML body = new HTML();
        body.setHTML(bodyText.toSafeHtml().asString());

        final FlowPanel center = new FlowPanel();
        center.setStylePrimaryName("confirmation-dlg-body");

        center.add(body);
        // The hooks run inside this constructor, before subclass fields are initialized, which is
        // why they receive the rewrite and callback as parameters.
        customizeMessageBody(center, rewrite, callback);
        center.add(buttons);
        add(center);
        body.getElement().setAttribute("style", "width: 400px; word-wrap: break-word;");

        setWidget(center);
    }

    protected abstract String getMessageString(final BackupRefDetails rewrite);

    protected abstract void customizeMessageBody(final FlowPanel center,
            final BackupRefDetails rewrite, final T callback);


    @Override
    public void center() {
        super.center();
        GlobalKey.dialog(this);
        // Runs after super.center() so the button is attached and visible when focus is set.
        cancelButton.setFocus(true);
    }

    /**
     * Marker type only; each subclass declares the onOk signature it needs.
     */
    public interface Callback {
    }
}
