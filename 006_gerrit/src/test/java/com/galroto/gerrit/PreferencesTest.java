/*
 * Checks the Gerrit preference page and the two preferences it writes: the connector class and
 * what opens a change. It also checks how a change node's URL follows the open-with setting. One
 * TeamForge server from Fixtures and one site registered with it are shared by all tests of the
 * class. The After hook puts both preferences back to their defaults, so every test starts from
 * the Mylyn connector. The last test checks that a change node nothing else refers to can be
 * garbage collected.
 */
package com.galroto.gerrit;

import static com.galroto.gerrit.SiteTreeTest.child;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.galroto.ee.SourceForgeSite;
import com.galroto.gerrit.connector.Change;
import com.galroto.gerrit.connector.GalroToGerritConnector;
import com.galroto.gerrit.connector.GerritChange;
import com.galroto.gerrit.preferences.GerritPreferencePage;
import com.galroto.gerrit.testhost.Fixtures;
import com.galroto.gerrit.testhost.OsgiRunner;

import java.lang.ref.WeakReference;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import standin.teamforge.StandIn;

/**
 * The preference page (connector and "open with") and the change URL it decides.
 */
@RunWith(OsgiRunner.class)
public class PreferencesTest {

    /**
     * Started once for the class; its url is the base of the repository-browser URL expected in
     * changeUrlFollowsOpenWith.
     */
    private static StandIn teamForge;

    /**
     * Site whose Demo project holds the Gerrit node that the change URL is built under.
     */
    private static SourceForgeSite site;

    @BeforeClass
    public static void start() throws Exception {
        teamForge = Fixtures.teamForge("http://127.0.0.1:1", "http://127.0.0.1:1/gerrit");
        site = com.galroto.ee.Activator.getDefault().addSourceForgeSite("Preferences", teamForge.url(), "admin",
                "secret");
    }

    @AfterClass
    public static void stop() {
        // Null when start failed before the server came up, so stop does not add a
        // NullPointerException to that failure.
        if (teamForge != null) {
            teamForge.stop();
        }
    }

    @After
    public void defaults() {
        IPreferenceStore store = Activator.getDefault().getPreferenceStore();
        // Reset after each test because the first test writes both values and
        // changeUrlFollowsOpenWith switches open-with; without this, the test order would decide
        // which connector and URL the others see.
        store.setToDefault(Activator.PREFERENCES_GERRIT_CONNECTOR);
        store.setToDefault(Activator.PREFERENCES_OPEN_WITH);
    }

    @Test
    public void pageStoresTheConnectorAndWhatOpensChanges() throws Exception {
        // The page is built into a plain shell that is never opened; disposing it in finally frees
        // the widgets even when an assertion fails.
        Shell shell = new Shell(Display.getDefault());
        try {
            GerritPreferencePage page = new GerritPreferencePage();
            page.createControl(shell);
            // A null text makes find return the first Combo, depth first, which is the page's only
            // one.
            Combo connectors = find(shell, Combo.class, null);
            assertArrayEquals(new String[] { "Mylyn", "GalroTo (repository browser REST API)" }, connectors.getItems());
            // the default connector is Mylyn's
            assertEquals(0, connectors.getSelectionIndex());
            // getDefaultGerritConnector follows the connector preference, still at its default
            // here.
            assertTrue(Activator.getDefaultGerritConnector() instanceof com.galroto.gerrit.mylyn.MylynGerritConnector);

            // Index 1 is the GalroTo connector in the item order asserted above; nothing reaches
            // the store until performOk.
            connectors.select(1);
            // setSelection fires no Selection event, so each button is set by hand; the asserts
            // below show that performOk carries the choice to the store.
            find(shell, Button.class, "Gerrit").setSelection(false);
            find(shell, Button.class, "Repository Browser").setSelection(true);
            page.performOk();

            IPreferenceStore store = Activator.getDefault().getPreferenceStore();
            // The connector is stored as its fully qualified class name.
            assertEquals("com.galroto.gerrit.connector.GalroToGerritConnector",
                    store.getString(Activator.PREFERENCES_GERRIT_CONNECTOR));
            assertEquals(Activator.REPOSITORY_BROWSER, store.getString(Activator.PREFERENCES_OPEN_WITH));
            // The connector object changes as soon as the stored name does, with no restart.
            assertTrue(Activator.getDefaultGerritConnector() instanceof GalroToGerritConnector);
        } finally {
            shell.dispose();
        }
    }

    @Test
    public void changeUrlFollowsOpenWith() throws Exception {
        GerritSite gerritNode = (GerritSite) child(child(site, "Demo"), "Gerrit");
        // The result is dropped; only the call on the Gerrit node matters here.
        gerritNode.getChildren();
        // changeId and project are the parts the repository-browser URL below is built from, and
        // number 5 gives the default URL.
        Change change = new ObjectMapper().readValue("{\"changeId\":\"proj~master~I0123456789\",\"number\":5,"
                + "\"project\":\"demo\",\"subject\":\"s\",\"status\":\"NEW\"}", Change.class);
        // The change hangs under a My changes query node, which hangs under the Gerrit node, so
        // getSiteUrl can walk up to the site.
        GerritChangeSite changeSite = new GerritChangeSite(new GerritChange(change));
        changeSite.setParent(new GerritQuerySite(GerritQuerySite.MY_CHANGES));
        ((GerritQuerySite) changeSite.getParent()).setParent(gerritNode);

        // With open-with at its default, the URL is the server URL followed by the change number.
        assertEquals("http://127.0.0.1:1/5", changeSite.getSiteUrl());
        // the site is TeamForge 8.1: the repository browser's pull request page
        Activator.getDefault().getPreferenceStore().setValue(Activator.PREFERENCES_OPEN_WITH, Activator.REPOSITORY_BROWSER);
        // Traced: teamForge.url(), then /ctf/code/git/, the project demo, /pullrequests/view/, and
        // the whole changeId proj~master~I0123456789.
        assertEquals(teamForge.url() + "/ctf/code/git/demo/pullrequests/view/proj~master~I0123456789",
                changeSite.getSiteUrl());
    }

    @Test
    public void aDiscardedChangeNodeIsCollected() throws Exception {
        // A change with only an id and a number is enough to build the node.
        Change change = new ObjectMapper().readValue("{\"changeId\":\"proj~master~I1\",\"number\":6}", Change.class);
        // Only the weak reference points at the new node, so the test fails if building it leaves
        // a strong reference to it anywhere else.
        WeakReference<GerritChangeSite> node = new WeakReference<>(new GerritChangeSite(new GerritChange(change)));
        // System.gc is only a request, so it is repeated up to 50 times with 20 ms pauses, about
        // one second, stopping as soon as the node is gone.
        for (int i = 0; i < 50 && node.get() != null; i++) {
            System.gc();
            Thread.sleep(20);
        }
        assertNull(node.get());
    }

    /**
     * Depth-first search for the first control of the given type, or null. A non-null text casts
     * the control to Button to compare labels, so text may be given only when type is Button.
     */
    private static <T extends Control> T find(Control control, Class<T> type, String text) {
        if (type.isInstance(control) && (text == null || text.equals(((Button) control).getText()))) {
            return type.cast(control);
        }
        if (control instanceof org.eclipse.swt.widgets.Composite) {
            for (Control child : ((org.eclipse.swt.widgets.Composite) control).getChildren()) {
                T found = find(child, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
