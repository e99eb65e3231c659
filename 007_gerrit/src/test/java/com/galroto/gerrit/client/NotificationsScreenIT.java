/*
 * Starts a server for the notification plug-in from example data and a Gerrit site with that
 * plug-in, then drives the project notifications page in a headless browser and checks each change
 * through the plug-in's REST endpoint. start builds the site, points the plug-in at the StandIn
 * server and creates the demo and demo-docs projects that both tests use; stop shuts down whatever
 * was started. Because the page saves asynchronously, awaitNotifications polls rest until the JSON
 * list matches. rest sends every call through the authenticated a/ prefix and drops the first
 * response line before parsing.
 */
package com.galroto.gerrit.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galroto.gerrit.gwtui.HeadlessChromium;
import com.galroto.gerrit.gwtui.HostPage;
import com.galroto.gerrit.host.GerritHost;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.teamforge.StandIn;
import standin.teamforge.State;

/**
 * The Notifications screen (GWT module notificationconfig_ui in the plug-in jar) in headless chromium, on the
 * stand-in host page of Gerrit's web UI, against Gerrit 2.14 with the notification plug-in and the TeamForge
 * stand-in (its example data: project demo's repository lives in TeamForge project proj1001, whose forums are
 * "Code Reviews" and "Announcements"): each change made on the screen is read back over REST.
 */
public class NotificationsScreenIT {
    /**
     * Module base directory that the example data, site and plug-in jar resolve against; without
     * the notify.basedir property it is the working directory.
     */
    private static final Path BASEDIR = Paths.get(System.getProperty("notify.basedir", "."));
    /**
     * Format of the plug-in's per-project REST path; %s takes the project name, so demo gives
     * projects/demo/notify~notifications.
     */
    private static final String NOTIFICATIONS = "projects/%s/notify~notifications";

    /**
     * Static server handles shared by both tests, created once in start and stopped in stop.
     */
    private static StandIn teamForge;
    private static GerritHost gerrit;
    /**
     * Screen URL ending in the list fragment; each test appends demo or demo-docs.
     */
    private static String page;

    @BeforeClass
    public static void start() throws Exception {
        // With no headless browser installed, the whole class is skipped rather than failed.
        Assume.assumeTrue("needs Debian's chromium and chromium-driver", HeadlessChromium.available());
        State state = State.load(BASEDIR.resolve("../stubs/teamforge/example/teamforge-data.json"));
        teamForge = new StandIn(state);
        // Port 0 lets the system pick a free port, so the URL handed to the plug-in below comes
        // from url() rather than a fixed number.
        teamForge.start(0);
        Path site = BASEDIR.resolve("target/screen-it-site").toAbsolutePath();
        // Clears a site left by an earlier run; walking in reverse order deletes children before
        // their directories, since a non-empty directory cannot be deleted.
        if (Files.exists(site)) {
            try (Stream<Path> files = Files.walk(site)) {
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        Files.createDirectories(site.resolve("etc"));
        // The plug-in reads its secrets from secure.config; the shared secret is copied from the
        // loaded state so both sides agree.
        Files.write(site.resolve("etc/secure.config"), Arrays.asList("[teamforge]",
                "\tpassword = admin-secret", "\tscmSharedSecret = " + state.scmSharedSecret));
        gerrit = GerritHost.builder(site)
                .plugin(BASEDIR.resolve("target/teamforge-notification-1.0-SNAPSHOT.jar"))
                .config("teamforge.url", teamForge.url())
                .config("teamforge.username", "admin")
                .config("teamforge.externalSystemId", "exsy1001")
                .start();
        // Joins Gerrit's base URL, the page path that HostPage.install returns and the plug-in's
        // list fragment.
        page = gerrit.getHttpUrl() + HostPage.install(site) + "#/x/notify/list/";
        for (String project : Arrays.asList("demo", "demo-docs")) {
            // create_empty_commit gives each project an initial commit; any failed PUT throws from
            // rest and aborts the whole class.
            rest("PUT", "projects/" + project, "{\"create_empty_commit\":true}");
        }
    }

    @AfterClass
    public static void stop() {
        // Null checks cover a start that was skipped or failed before either server existed.
        if (gerrit != null) {
            gerrit.stop();
        }
        if (teamForge != null) {
            teamForge.stop();
        }
    }

    @Test
    public void forumNotificationsAreAddedToggledListedAndDeleted() throws Exception {
        // try-with-resources closes the browser even when an assertion fails.
        try (HeadlessChromium browser = HeadlessChromium.start()) {
            browser.signIn(GerritHost.ADMIN, GerritHost.ADMIN_PASSWORD);
            browser.open(page + "demo");
            // The longest wait of the test, covering the first load of the GWT module; later waits
            // are shorter.
            browser.await("document.querySelector('#gerrit_body button') != null", 60);
            // On a project with no notifications, the only button is the one that opens the forum
            // suggest box.
            browser.click(browser.find("#gerrit_body button"));
            browser.await("document.querySelector('.gwt-SuggestBox') != null", 10);
            // a checkbox of a row with no forum yet saves nothing and comes back unchecked and enabled
            browser.click(browser.element("return document.querySelectorAll('#gerrit_body input[type=checkbox]')[0];"));
            // Expressed as a wait, not an assert: the first checkbox must settle enabled and
            // unchecked, since a row without a forum has nothing to save.
            browser.await("!document.querySelectorAll('#gerrit_body input[type=checkbox]')[0].disabled"
                    + " && !document.querySelectorAll('#gerrit_body input[type=checkbox]')[0].checked", 10);
            browser.type(browser.find(".gwt-SuggestBox"), "Co");
            browser.await("document.querySelector('.gwt-SuggestBoxPopup .item') != null", 30);
            // Exactly one suggestion may match the prefix Co.
            assertEquals("[\"Code Reviews\"]", browser.texts(".gwt-SuggestBoxPopup .item").toString());
            browser.click(browser.find(".gwt-SuggestBoxPopup .item"));
            // Picking the suggestion saves the forum with both flags false; the title in the
            // read-back comes from the server.
            awaitNotifications("demo", "[{\"transport_id\":\"forum1001\",\"ref_updates\":false,"
                    + "\"history_protection\":false,\"title\":\"Code Reviews\"}]");

            // Two checkboxes mean the new row has rendered; the next two reads show that index 0
            // sets ref_updates and index 1 sets history_protection.
            browser.await("document.querySelectorAll('#gerrit_body input[type=checkbox]').length == 2", 10);
            browser.click(browser.element("return document.querySelectorAll('#gerrit_body input[type=checkbox]')[0];"));
            awaitNotifications("demo", "[{\"transport_id\":\"forum1001\",\"ref_updates\":true,"
                    + "\"history_protection\":false,\"title\":\"Code Reviews\"}]");
            // Waits for the first checkbox to be re-enabled, so its save has finished, before
            // clicking the second one.
            browser.await("!document.querySelectorAll('#gerrit_body input[type=checkbox]')[0].disabled", 10);
            browser.click(browser.element("return document.querySelectorAll('#gerrit_body input[type=checkbox]')[1];"));
            awaitNotifications("demo", "[{\"transport_id\":\"forum1001\",\"ref_updates\":true,"
                    + "\"history_protection\":true,\"title\":\"Code Reviews\"}]");

            // Adding ?again before the fragment changes the URL outside the fragment, forcing a
            // full reload, so the checked states must come from the server.
            browser.open(page.replace("#", "?again#") + "demo");
            browser.await("document.body.innerText.indexOf('Code Reviews') >= 0", 60);
            // Maps every checkbox to its checked flag; both must be true after the two saves.
            assertEquals("[true,true]", browser.script("return Array.prototype.map.call("
                    + "document.querySelectorAll('#gerrit_body input[type=checkbox]'), function(c) { return c.checked; });")
                    .toString());
            browser.screenshot(BASEDIR.resolve("target/screens/notifications.png"));

            // Buttons are found by their text, since the page gives them no ids.
            browser.click(browser.element("return Array.prototype.find.call(document.querySelectorAll('#gerrit_body button'),"
                    + " function(b) { return b.innerText == 'Delete'; });"));
            // The REST list empties first, then the row must disappear from the page.
            awaitNotifications("demo", "[]");
            browser.await("document.body.innerText.indexOf('Code Reviews') < 0", 10);
        }
    }

    @Test
    public void aForumIsConfiguredOnceOnly() throws Exception {
        String announcements = "[{\"transport_id\":\"forum1002\",\"ref_updates\":false,"
                + "\"history_protection\":false,\"title\":\"Announcements\"}]";
        // Configures Announcements over REST, so the screen opens with it already listed.
        rest("POST", String.format(NOTIFICATIONS, "demo-docs"), "{\"transport_id\":\"forum1002\"}");
        awaitNotifications("demo-docs", announcements);
        try (HeadlessChromium browser = HeadlessChromium.start()) {
            browser.signIn(GerritHost.ADMIN, GerritHost.ADMIN_PASSWORD);
            browser.open(page + "demo-docs");
            browser.await("document.body.innerText.indexOf('Announcements') >= 0", 60);
            browser.click(browser.element("return Array.prototype.find.call(document.querySelectorAll('#gerrit_body button'),"
                    + " function(b) { return b.innerText == 'Add'; });"));
            browser.await("document.querySelector('.gwt-SuggestBox') != null", 10);
            browser.type(browser.find(".gwt-SuggestBox"), "Ann");
            browser.await("document.querySelector('.gwt-SuggestBoxPopup .item') != null", 30);
            browser.click(browser.find(".gwt-SuggestBoxPopup .item"));
            browser.await("document.querySelector('.gwt-DialogBox') != null", 10);
            // Choosing a forum that is already configured must bring up a dialog instead of adding
            // a second entry.
            assertTrue(browser.texts(".gwt-DialogBox").toString()
                    .contains("Notifications to Announcements are already configured."));
            browser.click(browser.find(".gwt-DialogBox button"));
            // Dismissing the dialog also closes the suggest box.
            browser.await("document.querySelector('.gwt-SuggestBox') == null", 10);
        }
        // After the refused add, the list still holds the single original entry.
        awaitNotifications("demo-docs", announcements);
    }

    /**
     * Polls up to 100 times with 100 ms pauses, about 10 seconds. The comparison is on exact JSON
     * text, so field order and spacing matter. On timeout, assertEquals reports the last list
     * seen.
     */
    private static void awaitNotifications(String project, String expected) throws Exception {
        JsonArray notifications = null;
        for (int tries = 0; tries < 100; tries++) {
            notifications = rest("GET", String.format(NOTIFICATIONS, project), null).getAsJsonObject()
                    .getAsJsonArray("notifications");
            if (notifications.toString().equals(expected)) {
                return;
            }
            Thread.sleep(100);
        }
        assertEquals(expected, String.valueOf(notifications));
    }

    private static JsonElement rest(String method, String path, String body) throws IOException {
        // Paths under a/ need authentication, which the Authorization header supplies with admin
        // credentials.
        HttpURLConnection c = (HttpURLConnection) new URL(gerrit.getHttpUrl() + "a/" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", GerritHost.adminAuthorization());
        if (body != null) {
            // Output and a JSON content type are set only when there is a body, so GET and
            // bodiless calls send nothing.
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getResponseCode sends the request; errors of 400 and above are read from the error
        // stream.
        int status = c.getResponseCode();
        String text = read(status < 400 ? c.getInputStream() : c.getErrorStream());
        if (status >= 400) {
            throw new IOException(method + " " + path + ": " + status + " " + text);
        }
        // Drops everything up to and including the first newline, the guard line Gerrit puts
        // before JSON; a body with no newline is parsed whole, since indexOf gives -1 and
        // substring(0).
        return new JsonParser().parse(text.substring(text.indexOf('\n') + 1));
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        // The loop ends at end of stream (-1) or on a zero-length read; a null stream yields an
        // empty string.
        for (int n; in != null && (n = in.read(b)) > 0; ) {
            buf.write(b, 0, n);
        }
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }
}
