/*
 * Modal dialog showing a title, a message paragraph and a single OK button over a glass layer. The
 * constructor builds the body as a FlowPanel holding the message HTML and the button panel. A
 * click on OK first hides the dialog and then calls the callback's onOk, so the callback runs with
 * the dialog already gone. Auto-hide is off, so a click outside the dialog does not close it.
 * Calling center shows the dialog, hands it to GlobalKey and moves focus to OK.
 */
package com.galroto.gerrit.client;

import com.google.gerrit.client.ConfirmationCallback;
import com.google.gerrit.client.Gerrit;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwtexpui.globalkey.client.GlobalKey;
import com.google.gwtexpui.safehtml.client.SafeHtmlBuilder;
import com.google.gwtexpui.user.client.AutoCenterDialogBox;

public class OkDialog extends AutoCenterDialogBox {
    protected Button okButton;

    public OkDialog(final String dialogTitle, final String dialogMsg,
                    final ConfirmationCallback callback) {
        // Auto-hide false and modal true: clicks outside neither close the dialog nor reach the
        // page.
        super(
                /*auto hide*/ false,
                /*modal*/ true);
        setGlassEnabled(true);
        setText(dialogTitle);

        FlowPanel buttonPanel = new FlowPanel();

        // Setting button with 'OK' message and onClick handler.
        okButton = new Button();
        okButton.setText(Gerrit.C.confirmationDialogOk());
        okButton.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                // Hiding comes before onOk, so whatever the callback opens is not stacked under
                // this dialog.
                hide();
                callback.onOk();
            }
        });
        buttonPanel.add(okButton);

        SafeHtmlBuilder msg = new SafeHtmlBuilder();
        // The message is wrapped in a single p element, so the text sits in one paragraph above
        // the button.
        msg.openElement("p");
        msg.append(SafeHtmlBuilder.asis(dialogMsg));
        msg.closeElement("p");

        HTML msgHtml = new HTML();
        msgHtml.setHTML(msg.toSafeHtml().asString());

        FlowPanel fp = new FlowPanel();
        fp.setStylePrimaryName("ok-dlg-body");
        fp.add(msgHtml);
        fp.add(buttonPanel);
        add(fp);

        // add css for body
        msgHtml.getElement().addClassName(CommonUtils.R.css().okDialogBody());

        setWidget(fp);
    }

    @Override
    public void center() {
        super.center();
        // Focus is set only after super.center has shown the dialog, so the OK button can take
        // keyboard input.
        GlobalKey.dialog(this);
        okButton.setFocus(true);
    }
}
