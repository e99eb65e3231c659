/*
 * Drives the new, edit and delete query actions through their wizards inside a running workbench.
 * It checks what each action stores in the TeamForge site's preferences and shows under the Gerrit
 * server node. The class rule starts the workbench and runs every test on its display thread.
 * WizardRobot.onNextWizard queues the steps for the wizard an action opens, so it is called before
 * that action's run. start puts a site view with a tree viewer into GalroToSiteView's static view
 * field by reflection, and stop clears it; the second test checks that stored queries follow a
 * site through renameSite.
 */
package com.galroto.gerrit;

import static com.galroto.gerrit.SiteTreeTest.child;
import static com.galroto.gerrit.SiteTreeTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.views.GalroToSiteView;
import com.galroto.ee.SourceForgeSite;
import com.galroto.gerrit.actions.DeleteGerritQueryAction;
import com.galroto.gerrit.actions.EditGerritQueryAction;
import com.galroto.gerrit.actions.NewGerritQueryAction;
import com.galroto.gerrit.testhost.Fixtures;
import com.galroto.gerrit.testhost.OsgiRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.keys.IBindingService;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.osgi.service.prefs.Preferences;

import standin.teamforge.StandIn;

/**
 * Custom queries: made with the query wizard (content assist) on a Gerrit server node, edited, deleted,
 * and moved with their TeamForge site when it is renamed. No Gerrit server is asked.
 */
@RunWith(OsgiRunner.class)
public class QueryJobsTest {

    /**
     * Wraps the whole class in a workbench from WizardRobot, whose rule rethrows a failure raised
     * on the display thread.
     */
    @ClassRule
    public static final TestRule WORKBENCH = WizardRobot.inWorkbench();

    private static StandIn teamForge;

    /**
     * Parent of the tree viewer given to the site view; disposed in stop.
     */
    private static Shell shell;

    @BeforeClass
    public static void start() throws Exception {
        teamForge = Fixtures.teamForge("http://127.0.0.1:1", "http://127.0.0.1:1/gerrit");
        // the open site view that the edit action refreshes
        shell = new Shell(Display.getDefault());
        // The view's private viewer field is filled, then the view is put into the static view
        // field (target null), giving the edit action an open site view to refresh without opening
        // one in a workbench page.
        GalroToSiteView view = new GalroToSiteView();
        set(GalroToSiteView.class.getDeclaredField("viewer"), view, new TreeViewer(shell));
        set(GalroToSiteView.class.getDeclaredField("view"), null, view);
    }

    @AfterClass
    public static void stop() throws Exception {
        set(GalroToSiteView.class.getDeclaredField("view"), null, null);
        shell.dispose();
        if (teamForge != null) {
            teamForge.stop();
        }
    }

    /**
     * setAccessible allows writing private fields; target is null for a static one.
     */
    private static void set(Field field, Object target, Object value) throws Exception {
        field.setAccessible(true);
        field.set(target, value);
    }

    /**
     * The Multi project's Gerrit node has one child per server; this picks the one named by its
     * server URL.
     */
    private static IGalroToSite serverNode(SourceForgeSite site) {
        return child(child(child(site, "Multi"), "Gerrit"), "http://localhost:1");
    }

    /**
     * First child that is a custom query, or null; built-in queries are skipped.
     */
    private static GerritQuerySite customQuery(IGalroToSite parent) {
        for (IGalroToSite child : parent.getChildren()) {
            if (child instanceof GerritQuerySite && ((GerritQuerySite) child).isCustomQuery()) {
                return (GerritQuerySite) child;
            }
        }
        return null;
    }

    @Test
    public void newQueryWithContentAssistThenEditAndDelete() throws Exception {
        SourceForgeSite site = com.galroto.ee.Activator.getDefault().addSourceForgeSite("Queries", teamForge.url(),
                "admin", "secret");
        IGalroToSite server = serverNode(site);
        final List<String> proposals = new ArrayList<String>();

        // Content Assist is the workbench's command: in the Emacs scheme, chosen under General > Keys, its
        // key is Alt+/
        IBindingService bindings = PlatformUI.getWorkbench().getService(IBindingService.class);
        bindings.savePreferences(bindings.getScheme("org.eclipse.ui.emacsAcceleratorConfiguration"),
                bindings.getBindings());
        NewGerritQueryAction newAction = new NewGerritQueryAction();
        // selectionChanged is how the action learns its target, the server node, so it comes
        // before run.
        newAction.selectionChanged(null, new StructuredSelection(server));
        // Queued before run, which opens the wizard and waits; once the dialog shows, the steps
        // run on the display thread and Finish is pressed after them.
        WizardRobot.onNextWizard(wizard -> {
            List<Text> texts = WizardRobot.texts(wizard);
            // The first text is the query name, the second the query string.
            texts.get(0).setText("Docs/open");
            Text query = texts.get(1);
            query.setFocus();
            // The caret is put at the end so the word before it is sta, the prefix the proposals
            // are matched against.
            query.setText("project:docs sta");
            query.setSelection(query.getText().length());
            // Null when no popup table appears within ten seconds.
            Table table = WizardRobot.contentAssist(query, SWT.ALT, '/');
            assertNotNull("no proposals after Alt+/", table);
            for (TableItem item : table.getItems()) {
                proposals.add(item.getText());
            }
            // Choosing the first proposal, status:open, with a default-selection event replaces
            // sta, so the stored query becomes project:docs status:open.
            table.setSelection(0);
            table.notifyListeners(SWT.DefaultSelection, new Event());
        });
        // Returns once the queued steps have finished the wizard.
        newAction.run(null);

        // Content Assist offers the operators that start with the word before the caret
        assertEquals(List.of("status:open", "status:reviewed", "status:submitted", "status:closed",
                "status:merged", "status:abandoned", "starredby:USER"), proposals);
        // Refreshed before the lookup so the new query appears among the node's children.
        server.refresh();
        GerritQuerySite query = customQuery(server);
        assertNotNull(texts(server).toString(), query);
        assertEquals("Docs/open", query.getText());
        assertEquals("project:docs status:open", query.getQueryString());
        // The query keeps the server node's URL, not the Gerrit node's.
        assertEquals("http://localhost:1", query.getServerUrl());
        assertEquals("proj2002", query.getProjectId());

        EditGerritQueryAction editAction = new EditGerritQueryAction();
        editAction.selectionChanged(null, new StructuredSelection(query));
        WizardRobot.onNextWizard(wizard -> {
            List<Text> texts = WizardRobot.texts(wizard);
            // The edit wizard opens filled in with the stored query.
            assertEquals("project:docs status:open", texts.get(1).getText());
            texts.get(0).setText("All docs");
            texts.get(1).setText("project:docs");
        });
        editAction.run(null);
        server.refresh();
        query = customQuery(server);
        assertEquals("All docs", query.getText());
        assertEquals("project:docs", query.getQueryString());
        // Editing replaces the stored query instead of adding one: still one child under the
        // queries node.
        assertEquals(1, site.getPreferences(GerritQuerySite.PREF_GERRIT_QUERIES_NODE).childrenNames().length);

        DeleteGerritQueryAction deleteAction = new DeleteGerritQueryAction();
        deleteAction.selectionChanged(null, new StructuredSelection(query));
        // No wizard steps are queued first; the two asserts below show the delete removes both the
        // tree node and its stored preferences node.
        deleteAction.run(null);
        server.refresh();
        assertEquals(null, customQuery(server));
        assertEquals(0, site.getPreferences(GerritQuerySite.PREF_GERRIT_QUERIES_NODE).childrenNames().length);
    }

    @Test
    public void queriesMoveWithTheirRenamedSite() throws Exception {
        SourceForgeSite site = com.galroto.ee.Activator.getDefault().addSourceForgeSite("Before", teamForge.url(),
                "admin", "secret");
        IGalroToSite gerritNode = child(child(site, "Demo"), "Gerrit");
        // Built and stored by hand, without the wizard, with the Gerrit node as parent and its
        // server URL.
        GerritQuerySite query = new GerritQuerySite("Mine", "owner:self");
        query.setProjectId("proj2001");
        query.setServerUrl(((GerritSite) gerritNode).getServerUrl());
        query.setParent(gerritNode);
        GerritQuerySite.storeQuery(query, (GerritSite) gerritNode);

        // renameSite returns a new site object; the old name is checked gone and the query is
        // looked up under the new one.
        SourceForgeSite renamed = com.galroto.ee.Activator.getDefault().renameSite(site, "After");

        assertFalse(List.of(com.galroto.ee.Activator.getDefault().getSourceForgeSites()).stream()
                .anyMatch(s -> s.getText().equals("Before")));
        GerritQuerySite moved = customQuery(child(child(renamed, "Demo"), "Gerrit"));
        assertEquals("Mine", moved.getText());
        assertEquals("owner:self", moved.getQueryString());
        Preferences stored = renamed.getPreferences(GerritQuerySite.PREF_GERRIT_QUERIES_NODE);
        // Exactly one query was moved under the renamed site's preferences.
        assertTrue(stored.childrenNames().length == 1);
    }
}
