/*
 * Builds the site tree with the connector preference set to GalroToGerritConnector, against a
 * RestServer given the CHANGES JSON to answer with. The TeamForge server reports the RestServer's
 * URL plus /gerrit as the Gerrit URL, so the connector's requests land there. The tests read back
 * what the RestServer recorded: the Authorization header and the query string of each request.
 * stop resets the connector preference so later classes get the default connector.
 */
package com.galroto.gerrit;

import static com.galroto.gerrit.SiteTreeTest.child;
import static com.galroto.gerrit.SiteTreeTest.numbers;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.SourceForgeSite;
import com.galroto.gerrit.testhost.Fixtures;
import com.galroto.gerrit.testhost.OsgiRunner;
import com.galroto.gerrit.testhost.RestServer;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import standin.teamforge.StandIn;

/**
 * The site tree through 006's own connector: a token from the TeamForge stand-in, then the repository
 * browser's /git/api/2/changes (a test double) under the Gerrit URL's host.
 */
@RunWith(OsgiRunner.class)
public class RestConnectorTest {

    /**
     * Three changes: 7 and 9 are NEW and 8 is MERGED. Change 9 is in project other, which the site
     * has no repository for. Change 8's update time has milliseconds and a +05:30 offset.
     */
    private static final String CHANGES = "{\"username\":\"admin\",\"_type\":\"collection\",\"changes\":["
            + "{\"changeId\":\"I1111111111111111111111111111111111111111\",\"number\":7,\"project\":\"demo\","
            + "\"subject\":\"Open one\",\"status\":\"NEW\",\"open\":true,\"updated\":\"2024-01-02T03:04:05Z\"},"
            + "{\"changeId\":\"I2222222222222222222222222222222222222222\",\"number\":8,\"project\":\"demo\","
            + "\"subject\":\"Merged one\",\"status\":\"MERGED\",\"updated\":\"2024-01-02T03:04:05.123+05:30\"},"
            + "{\"changeId\":\"I3333333333333333333333333333333333333333\",\"number\":9,\"project\":\"other\","
            + "\"subject\":\"Elsewhere\",\"status\":\"NEW\",\"updated\":\"2024-01-02T03:04:05Z\"}]}";

    private static RestServer browser;

    private static StandIn teamForge;

    private static SourceForgeSite site;

    @BeforeClass
    public static void start() throws Exception {
        browser = new RestServer();
        browser.setChanges(CHANGES);
        teamForge = Fixtures.teamForge("http://127.0.0.1:1", browser.url() + "/gerrit");
        site = com.galroto.ee.Activator.getDefault().addSourceForgeSite("Rest", teamForge.url(), "admin", "secret");
        // Set before any test walks the tree, so the nodes are built with this connector.
        Activator.getDefault().getPreferenceStore().setValue(Activator.PREFERENCES_GERRIT_CONNECTOR,
                "com.galroto.gerrit.connector.GalroToGerritConnector");
    }

    @AfterClass
    public static void stop() {
        // Reset so later test classes in the same host get the default connector again.
        Activator.getDefault().getPreferenceStore().setToDefault(Activator.PREFERENCES_GERRIT_CONNECTOR);
        if (teamForge != null) {
            teamForge.stop();
        }
        if (browser != null) {
            browser.close();
        }
    }

    @Test
    public void changesComeFromTheRepositoryBrowserWithATeamForgeToken() {
        // Walking down to My changes makes the token and changes requests.
        IGalroToSite myChanges = child(child(child(site, "Browser"), "Gerrit"), "My changes");
        // the change of a project without a repository here is left out
        assertEquals(List.of(7, 8), numbers(myChanges));
        // The last recorded header, from the changes request just made.
        String authorization = browser.authorizations().get(browser.authorizations().size() - 1);
        assertTrue(authorization, authorization.startsWith("Bearer "));
        // The token after Bearer (7 characters) is split on dots, and part 1, the JWT claims, is
        // Base64url-decoded to JSON.
        String claims = new String(Base64.getUrlDecoder().decode(authorization.substring(7).split("\\.")[1]),
                StandardCharsets.UTF_8);
        assertTrue(claims, claims.contains("\"sub\":\"admin\""));

        // The assert on its text below shows that index 1 is change 8.
        GerritChangeSite merged = (GerritChangeSite) myChanges.getChildren()[1];
        assertTrue(merged.isClosed());
        // The text is the number, the subject, and the first seven characters of the change id in
        // brackets.
        assertEquals("8 - Merged one [I222222]", merged.getText());
        // fractional seconds and an offset with a colon
        assertEquals(Instant.parse("2024-01-01T21:34:05Z").toEpochMilli(), merged.getChangeInfo().getUpdated().getTime());
    }

    @Test
    public void eachQueryNodeSendsItsSearch() {
        IGalroToSite gerritNode = child(child(site, "Browser"), "Gerrit");
        List<String> sent = new ArrayList<String>();
        // Each query node is refreshed and expanded in turn, and the last recorded query string is
        // taken as its search.
        for (IGalroToSite query : gerritNode.getChildren()) {
            query.refresh();
            query.getChildren();
            sent.add(browser.queries().get(browser.queries().size() - 1));
        }
        // The six built-in queries in tree order, with admin as the user; My pull requests adds
        // pull_requests_only=1.
        assertEquals(List.of("query=owner:admin", "query=watchedby:admin", "query=is:open owner:admin",
                "query=is:open reviewer:admin", "query=status:open", "query=is:open owner:admin&pull_requests_only=1"),
                sent);
    }
}
