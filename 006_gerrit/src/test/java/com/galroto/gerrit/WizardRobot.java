package com.galroto.gerrit;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;

/**
 * Plays the user of the next wizard dialog that opens: once it shows, gives its shell to the steps, then
 * presses Finish. For jobs whose actions open a wizard and wait for it.
 */
final class WizardRobot {

    private WizardRobot() {
    }

    static void onNextWizard(final Consumer<Shell> steps) {
        final Display display = Display.getDefault();
        display.asyncExec(new Runnable() {
            public void run() {
                for (Shell shell : display.getShells()) {
                    if (shell.getData() instanceof WizardDialog && shell.isVisible()) {
                        steps.accept(shell);
                        press(shell, "&Finish");
                        return;
                    }
                }
                display.timerExec(100, this);
            }
        });
    }

    static List<Text> texts(Composite parent) {
        List<Text> texts = new ArrayList<Text>();
        for (Control control : parent.getChildren()) {
            if (control instanceof Text) {
                texts.add((Text) control);
            } else if (control instanceof Composite) {
                texts.addAll(texts((Composite) control));
            }
        }
        return texts;
    }

    static void press(Composite parent, String label) {
        for (Control control : parent.getChildren()) {
            if (control instanceof Button && label.equals(((Button) control).getText())) {
                control.notifyListeners(SWT.Selection, new Event());
                return;
            } else if (control instanceof Composite) {
                press((Composite) control, label);
            }
        }
    }

    /**
     * Ctrl+Space in the text: the table of the content proposal popup that opens, or null.
     */
    static Table contentAssist(Text text) {
        Event ctrlSpace = new Event();
        ctrlSpace.keyCode = ' ';
        ctrlSpace.character = ' ';
        ctrlSpace.stateMask = SWT.CTRL;
        text.notifyListeners(SWT.KeyDown, ctrlSpace);
        for (Shell shell : text.getDisplay().getShells()) {
            if (shell.isVisible() && shell.getChildren().length > 0) {
                Table table = table(shell);
                if (table != null) {
                    return table;
                }
            }
        }
        return null;
    }

    private static Table table(Composite parent) {
        for (Control control : parent.getChildren()) {
            if (control instanceof Table) {
                return (Table) control;
            } else if (control instanceof Composite) {
                Table table = table((Composite) control);
                if (table != null) {
                    return table;
                }
            }
        }
        return null;
    }
}
