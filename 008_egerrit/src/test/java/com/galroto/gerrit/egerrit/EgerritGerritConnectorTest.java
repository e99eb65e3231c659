/*
 * Runs inside OSGi against the fixture servers and walks the site tree to check that Gerrit query
 * nodes list the expected changes once the EGerrit connector is chosen in the preferences. start
 * creates the servers, registers a SourceForge site for them and switches the connector
 * preference; stop restores the default and closes the servers. node resolves a path of labels
 * below the site and numbers reads the change numbers of a query node, so each assertion names a
 * tree path and the changes it should show.
 */
package com.galroto.gerrit.egerrit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.SourceForgeSite;
import com.galroto.gerrit.Activator;
import com.galroto.gerrit.GerritChangeSite;
import com.galroto.gerrit.GerritQuerySite;
import com.galroto.gerrit.IGerritConnector;
import com.galroto.gerrit.testhost.Fixtures;
import com.galroto.gerrit.testhost.OsgiRunner;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.egerrit.core.GerritServerInformation;
import org.eclipse.egerrit.core.ServersStore;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The site tree's changes through the EGerrit connector (the EGerrit stand-in asking the Gerrit host).
 */
@RunWith(OsgiRunner.class)
public class EgerritGerritConnectorTest {

    /**
     * Held for the whole class and closed in stop; null if start failed before creating them.
     */
    private static Fixtures.Servers servers;

    private static SourceForgeSite site;

    @BeforeClass
    public static void start() throws Exception {
        servers = Fixtures.servers("egerrit");
        site = com.galroto.ee.Activator.getDefault().addSourceForgeSite("EGerrit", servers.teamForge.url(), "admin",
                "secret");
        // Must be set before any test asks for the default connector; the first test checks that
        // the choice took effect.
        Activator.getDefault().getPreferenceStore().setValue(Activator.PREFERENCES_GERRIT_CONNECTOR,
                IGerritConnector.ID_EGERRIT);
    }

    @AfterClass
    public static void stop() {
        // Reset so later test classes in the same runtime get the default connector again.
        Activator.getDefault().getPreferenceStore().setToDefault(Activator.PREFERENCES_GERRIT_CONNECTOR);
        if (servers != null) {
            servers.close();
        }
    }

    /**
     * The node at the end of the path of labels below the site.
     */
    private static IGalroToSite node(String... path) {
        IGalroToSite node = site;
        for (String text : path) {
            IGalroToSite parent = node;
            // The first child with the exact label wins; a missing label fails the test, naming
            // the label and the parent it was sought under.
            node = Arrays.stream(parent.getChildren()).filter(child -> text.equals(child.getText())).findFirst()
                    .orElseThrow(() -> new AssertionError("no " + text + " under " + parent.getText()));
        }
        return node;
    }

    /**
     * The numbers of the changes a query node lists, in order.
     */
    private static List<Integer> numbers(IGalroToSite query) {
        // Sorted ascending, so the assertions do not depend on the order in which the server
        // returns changes.
        return Arrays.stream(query.getChildren()).map(change -> ((GerritChangeSite) change).getChangeInfo().getNumber())
                .sorted().collect(Collectors.toList());
    }

    @Test
    public void queryNodesListTheirChangesThroughEgerrit() throws Exception {
        assertTrue(Activator.getDefaultGerritConnector() instanceof EgerritGerritConnector);
        assertEquals(List.of(1, 2, 3, 4, 5), numbers(node("Demo", "Gerrit", "My changes")));
        assertEquals(List.of(1, 4, 5), numbers(node("Demo", "Gerrit", "My open changes")));
        assertEquals(List.of(1, 4, 5), numbers(node("Demo", "Gerrit", "All open changes")));
        assertEquals(List.of(4), numbers(node("Demo", "Gerrit", "My pull requests")));
        assertEquals(List.of(), numbers(node("Demo", "Gerrit", "Assigned to me")));

        // Built here rather than found in the tree, then attached under the Gerrit node before its
        // children are read; only change 5 is expected to match project:docs.
        GerritQuerySite custom = new GerritQuerySite("Docs", "project:docs");
        custom.setParent(node("Demo", "Gerrit"));
        assertEquals(List.of(5), numbers(custom));

        // the server joined EGerrit's list, with the site's user
        boolean known = false;
        for (GerritServerInformation server : ServersStore.getAllServers()) {
            // Accumulates over every registered server; a match needs both the fixture's Gerrit
            // URL and the user admin.
            known |= server.getServerURI().equals(servers.gerritUrl()) && server.getUserName().equals("admin");
        }
        assertTrue(known);
    }

    @Test
    public void projectWithTwoServersAsksTheServerOfEachNode() {
        // The same host under a second name gives the Multi project a second server node, which
        // must list the same changes as All open changes under Demo.
        String other = servers.gerritUrl().replace("127.0.0.1", "localhost");
        assertEquals(List.of(1, 4, 5), numbers(node("Multi", "Gerrit", other, "All open changes")));
    }
}
