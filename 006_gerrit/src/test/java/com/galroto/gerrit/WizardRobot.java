/*
 * Test helpers that drive SWT dialogs from the display thread. onNextWizard queues steps for the
 * next visible wizard dialog and then presses Finish, while texts and press search a widget tree.
 * contentAssist posts real key events and waits for a proposal popup. inWorkbench is a JUnit rule
 * that starts a workbench and runs the test class inside its event loop. A test calls onNextWizard
 * before the action that opens the wizard; the action's blocking dialog runs the event loop, which
 * runs the queued steps.
 */
package com.galroto.gerrit;

import com.galroto.gerrit.testhost.OsgiHost;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.eclipse.equinox.app.IApplicationContext;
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
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.junit.rules.TestRule;
import org.junit.runners.model.Statement;
import org.osgi.framework.FrameworkUtil;

/**
 * Plays the user of the next wizard dialog that opens: once it shows, gives its shell to the steps, then
 * presses Finish. For jobs whose actions open a wizard and wait for it.
 */
final class WizardRobot {

    private WizardRobot() {
    }

    /**
     * Polls on the display thread: while no visible shell holds a WizardDialog, the same Runnable
     * is rescheduled 100 ms later, with no time limit. Only the first matching shell is handled.
     */
    static void onNextWizard(final Consumer<Shell> steps) {
        final Display display = Display.getDefault();
        display.asyncExec(new Runnable() {
            public void run() {
                for (Shell shell : display.getShells()) {
                    // JFace sets a window's shell data to the window itself, which is how a wizard
                    // dialog's shell is recognised.
                    if (shell.getData() instanceof WizardDialog && shell.isVisible()) {
                        try {
                            steps.accept(shell);
                        } catch (RuntimeException | Error e) {
                            // the workbench only logs it (inWorkbench fails the class with it): close the wizard
                            shell.close();
                            throw e;
                        }
                        // The label includes the mnemonic ampersand; if no button has it, nothing
                        // is pressed.
                        press(shell, "&Finish");
                        return;
                    }
                }
                display.timerExec(100, this);
            }
        });
    }

    /**
     * Depth-first in child order, so index 0 is the first Text in the widget tree; the tests take
     * index 0 as the name and 1 as the query.
     */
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
                // notifyListeners calls the Selection listeners directly, as a click would.
                control.notifyListeners(SWT.Selection, new Event());
                return;
            } else if (control instanceof Composite) {
                press((Composite) control, label);
            }
        }
    }

    /**
     * Runs the test class in Debian's Eclipse workbench (its key bindings and command handlers), opened with
     * no perspective on the display's thread and closed after the class.
     */
    static TestRule inWorkbench() {
        return (base, description) -> new Statement() {
            public void evaluate() throws Throwable {
                // Declarative Services and the Equinox event admin are started by hand before the
                // workbench is created.
                OsgiHost.bundle("org.apache.felix.scr").start();
                OsgiHost.bundle("org.eclipse.equinox.event").start();
                // what the application container gives an application (the test host runs none): no arguments
                FrameworkUtil.getBundle(WizardRobot.class).getBundleContext().registerService(
                        IApplicationContext.class, (IApplicationContext) Proxy.newProxyInstance(
                                WizardRobot.class.getClassLoader(), new Class<?>[] { IApplicationContext.class },
                                (proxy, method, args) -> method.getName().equals("getArguments")
                                        ? Map.of(IApplicationContext.APPLICATION_ARGS, new String[0]) : null), null);
                // Starts as an error and is cleared only when the tests begin, so a workbench that
                // returns before postStartup still fails the rule.
                final Throwable[] failure = { new AssertionError("the workbench did not start") };
                // Holds the first exception the event loop reports, ignoring later ones; when set,
                // it is thrown instead of failure.
                final Throwable[] inLoop = { null };
                // Runs the event loop on this thread and returns only when the workbench closes.
                PlatformUI.createAndRunWorkbench(Display.getDefault(), new WorkbenchAdvisor() {
                    public String getInitialWindowPerspectiveId() {
                        return null;
                    }

                    public void eventLoopException(Throwable exception) {
                        inLoop[0] = inLoop[0] == null ? exception : inLoop[0];
                    }

                    public void postStartup() {
                        // Run later through asyncExec, so the tests start after startup inside the
                        // running loop, where wizards and key events get dispatched. The workbench
                        // is closed even when they fail, which ends createAndRunWorkbench.
                        getWorkbenchConfigurer().getWorkbench().getDisplay().asyncExec(() -> {
                            try {
                                failure[0] = null;
                                base.evaluate();
                            } catch (Throwable t) {
                                failure[0] = t;
                            }
                            getWorkbenchConfigurer().getWorkbench().close();
                        });
                    }
                });
                if (inLoop[0] != null || failure[0] != null) {
                    throw inLoop[0] != null ? inLoop[0] : failure[0];
                }
            }
        };
    }

    /**
     * The key (modifier and character) pressed in the text through the display, as a user would: the table
     * of the content proposal popup that opens, or null.
     */
    static Table contentAssist(Text text, int modifier, char key) {
        Display display = text.getDisplay();
        // Modifier down, key down, key up, modifier up, posted through display.post as the system
        // would deliver them, so the workbench's key bindings see them.
        post(display, SWT.KeyDown, modifier, '\0');
        post(display, SWT.KeyDown, 0, key);
        post(display, SWT.KeyUp, 0, key);
        post(display, SWT.KeyUp, modifier, '\0');
        // For up to ten seconds, dispatches everything queued, then looks for another visible
        // shell with a Table. The 50 ms timer wakes display.sleep so the time is checked again.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end;) {
            while (display.readAndDispatch()) {
                // the key events, then what they open
            }
            for (Shell shell : display.getShells()) {
                // The popup is its own shell, so the text's shell is skipped.
                if (shell != text.getShell() && shell.isVisible() && shell.getChildren().length > 0) {
                    Table table = table(shell);
                    if (table != null) {
                        return table;
                    }
                }
            }
            display.timerExec(50, () -> { });
            display.sleep();
        }
        return null;
    }

    private static void post(Display display, int type, int keyCode, char character) {
        Event event = new Event();
        event.type = type;
        event.keyCode = keyCode;
        event.character = character;
        display.post(event);
    }

    /**
     * First Table found depth first, or null.
     */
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
