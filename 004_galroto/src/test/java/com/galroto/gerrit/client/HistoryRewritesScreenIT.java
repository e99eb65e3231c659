/*
 * End-to-end test of the history rewrites screen in a headless browser. A class-level setup starts
 * the helper process from the STANDIN jar, reads its URL from the log, builds a fresh Gerrit site
 * with the plug-in and forced history protection, and creates project demo, a backup ref made
 * directly with git, and user alice. Each test deletes a branch over REST to get a backup ref,
 * drives the screen, then checks the ref through the plug-in's REST endpoints. The process, host
 * and page URL are static and shared by both tests, and they are stopped once afterwards.
 */
package com.galroto.gerrit.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.galroto.gerrit.gwtui.HeadlessChromium;
import com.galroto.gerrit.gwtui.HostPage;
import com.galroto.gerrit.host.GerritHost;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The History Rewrites screen (GWT module historyprotection_ui in the plug-in jar) in headless chromium, on the
 * stand-in host page of Gerrit's web UI, against Gerrit 2.14 with the history-protection plug-in and the
 * TeamForge stand-in: the backup refs of deleted branches are listed, the administrator deletes one for good,
 * another user is refused.
 */
public class HistoryRewritesScreenIT {
    /**
     * Each path can be overridden by a system property; the defaults are relative to the module
     * directory.
     */
    private static final Path PLUGIN = Paths.get(System.getProperty("history.protection.jar",
            "target/galroto-plugins-1.0-SNAPSHOT-history-protection.jar"));
    private static final Path DATA = Paths.get(System.getProperty("standin.data",
            "../stubs/teamforge/example/teamforge-data.json"));
    private static final Path STANDIN = Paths.get(System.getProperty("standin.jar",
            "target/it-jars/teamforge-standin-all.jar"));
    private static final String ALICE_PASSWORD = "alice-pw";

    private static Process teamForge;
    private static GerritHost gerrit;
    private static String page;

    @BeforeClass
    public static void start() throws Exception {
        // Assume marks the whole class as skipped, not failed, when no headless browser is
        // available.
        Assume.assumeTrue("needs Debian's chromium and chromium-driver", HeadlessChromium.available());
        Path log = Paths.get("target/screen-it-standin.log");
        // Output and errors go into one log file, which is polled below for the line announcing
        // the URL.
        teamForge = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-jar",
                STANDIN.toString(), "0", DATA.toString()).redirectErrorStream(true).redirectOutput(log.toFile())
                .start();
        String teamForgeUrl = null;
        // Rereads the whole log every 100 ms, up to 300 times (about 30 seconds), and stops early
        // if the process exits.
        for (int tries = 0; teamForgeUrl == null && tries < 300 && teamForge.isAlive(); tries++) {
            Thread.sleep(100);
            Matcher listening = Pattern.compile("listening on (\\S+)").matcher(new String(Files.readAllBytes(log),
                    StandardCharsets.UTF_8));
            teamForgeUrl = listening.find() ? listening.group(1) : null;
        }
        // A null URL here means either a timeout or an exit of the process.
        assertNotNull("the TeamForge stand-in did not start: " + log, teamForgeUrl);
        Path site = Paths.get("target/screen-it-site").toAbsolutePath();
        if (Files.exists(site)) {
            try (Stream<Path> files = Files.walk(site)) {
                // Reverse path order deletes files before the directories that hold them, so every
                // directory is already empty when it is deleted.
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        Files.createDirectories(site.resolve("etc"));
        // Written before the host starts, so the site reads it at startup.
        Files.write(site.resolve("etc/secure.config"), Arrays.asList("[teamforge]", "\tpassword = admin-secret"));
        gerrit = GerritHost.builder(site)
                .plugin(PLUGIN)
                .config("gerrit.forceHistoryProtection", "true")
                .config("teamforge.url", teamForgeUrl)
                .config("teamforge.username", "admin")
                .config("teamforge.externalSystemId", "exsy1001")
                .start();
        // The fragment routes the host page straight to the plug-in's list screen for demo.
        page = gerrit.getHttpUrl() + HostPage.install(site) + "#/x/history-protection/list/demo";
        // The empty commit gives master a commit, which the update-ref below and the branch
        // creations in the tests need.
        rest(GerritHost.ADMIN, GerritHost.ADMIN_PASSWORD, "PUT", "projects/demo", "{\"create_empty_commit\":true}");
        // Made with git directly rather than through the plug-in; the exit status of git is not
        // checked.
        new ProcessBuilder("git", "--git-dir", site.resolve("git/demo.git").toString(), "update-ref",
                "refs/delete/20200101140015-afternoon--admin", "master").start().waitFor();
        // Alice gets an HTTP password so she can use basic authentication against REST and sign in
        // to the browser.
        rest(GerritHost.ADMIN, GerritHost.ADMIN_PASSWORD, "PUT", "accounts/alice",
                "{\"name\":\"Alice\",\"http_password\":\"" + ALICE_PASSWORD + "\"}");
    }

    @AfterClass
    public static void stop() {
        if (gerrit != null) {
            gerrit.stop();
        }
        if (teamForge != null) {
            teamForge.destroy();
        }
    }

    @Test
    public void administratorDeletesABackupRefPermanently() throws Exception {
        String ref = backupOfDeleted("feature");
        try (HeadlessChromium browser = HeadlessChromium.start()) {
            browser.signIn(GerritHost.ADMIN, GerritHost.ADMIN_PASSWORD);
            browser.open(page);
            // Waits up to 60 seconds for the screen to load and render the row.
            browser.await(row("feature") + " != null", 60);
            // The button is found by its visible text within that row only.
            browser.click(browser.element("return Array.prototype.find.call(" + row("feature")
                    + ".querySelectorAll('button'), function(b) { return b.innerText == 'Delete permanently'; });"));
            browser.await("document.querySelector('.gwt-DialogBox') != null", 10);
            // The confirmation dialog has to name the full ref that is about to be deleted.
            assertTrue(browser.texts(".gwt-DialogBox").toString().contains(ref));
            browser.screenshot(Paths.get("target/screens/history-rewrites-delete.png"));
            browser.click(browser.element("return Array.prototype.find.call("
                    + "document.querySelectorAll('.gwt-DialogBox button'), function(b) { return b.innerText == 'OK'; });"));
            // The row disappearing only shows the screen updated; the REST check below confirms
            // the server side.
            browser.await(row("feature") + " == null", 30);
        }
        assertFalse(backupRefs(GerritHost.ADMIN, GerritHost.ADMIN_PASSWORD).contains(ref));
    }

    @Test
    public void othersSeeTheBackupRefsButCannotDeleteThem() throws Exception {
        String ref = backupOfDeleted("topic");
        try (HeadlessChromium browser = HeadlessChromium.start()) {
            browser.signIn("alice", ALICE_PASSWORD);
            browser.open(page);
            browser.await(row("topic") + " != null", 60);
            // Checks the ref's timestamp as the screen formats it in the table body.
            assertTrue(browser.texts("#gerrit_body tbody").toString().contains("2020 Jan 1 14:00:15"));
            // A user without the server-admin capability is shown no delete button at all.
            assertFalse(browser.texts("#gerrit_body button").toString().contains("Delete permanently"));
        }
        // Posts straight to the operations endpoint, bypassing the screen; the expected answer is
        // 400, and the ref has to remain listed.
        HttpURLConnection refused = request("alice", ALICE_PASSWORD, "POST",
                "projects/demo/history-protection~operations", "{\"backup_name\":\"" + ref + "\"}");
        assertEquals(400, refused.getResponseCode());
        assertTrue(backupRefs("alice", ALICE_PASSWORD).contains(ref));
    }

    /** The table row of the backup ref of {@code branch}, as a JavaScript expression. */
    private static String row(String branch) {
        // Matches the first row with at least two cells whose second cell text is the branch; find
        // yields undefined when there is none, which the loose != null and == null tests in await
        // treat like null.
        return "Array.prototype.find.call(document.querySelectorAll('#gerrit_body tbody tr'), function(tr) {"
                + " return tr.cells.length > 1 && tr.cells[1].innerText == '" + branch + "'; })";
    }

    /** Creates and deletes {@code branch}; returns the backup ref the plug-in keeps of it. */
    private static String backupOfDeleted(String branch) throws Exception {
        rest(GerritHost.ADMIN, GerritHost.ADMIN_PASSWORD, "PUT", "projects/demo/branches/" + branch,
                "{\"revision\":\"master\"}");
        rest(GerritHost.ADMIN, GerritHost.ADMIN_PASSWORD, "DELETE", "projects/demo/branches/" + branch, null);
        // The backup ref may appear after the DELETE returns, so the listing is polled up to 100
        // times at 100 ms; a match needs the refs/delete/ prefix and "-<branch>--" in the name.
        for (int tries = 0; tries < 100; tries++) {
            for (String ref : backupRefs(GerritHost.ADMIN, GerritHost.ADMIN_PASSWORD)) {
                if (ref.startsWith("refs/delete/") && ref.contains("-" + branch + "--")) {
                    return ref;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no backup ref of " + branch);
    }

    private static List<String> backupRefs(String user, String password) throws IOException {
        List<String> refs = new ArrayList<>();
        for (JsonElement ref : rest(user, password, "GET", "projects/demo/history-protection~rewrites", null)
                .getAsJsonObject().getAsJsonArray("backup_refs")) {
            refs.add(ref.getAsJsonObject().get("ref").getAsString());
        }
        return refs;
    }

    private static JsonElement rest(String user, String password, String method, String path, String body)
            throws IOException {
        HttpURLConnection c = request(user, password, method, path, body);
        int status = c.getResponseCode();
        // Responses of 400 and above carry their body on the error stream, so it is read from
        // there and then thrown with the status.
        String text = read(status < 400 ? c.getInputStream() : c.getErrorStream());
        if (status >= 400) {
            throw new IOException(method + " " + path + ": " + status + " " + text);
        }
        // Everything up to the first newline is dropped, which removes the protective prefix line
        // Gerrit puts before its JSON; with no newline, indexOf gives -1 and the whole text is
        // parsed.
        return text.isEmpty() ? null : new JsonParser().parse(text.substring(text.indexOf('\n') + 1));
    }

    private static HttpURLConnection request(String user, String password, String method, String path,
            String body) throws IOException {
        // The "a/" prefix selects Gerrit's authenticated REST paths, where the Basic header below
        // is checked.
        HttpURLConnection c = (HttpURLConnection) new URL(gerrit.getHttpUrl() + "a/" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
                .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        // A null body sends no content and no Content-Type, as the GET and DELETE calls need.
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        return c;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        // Stops on a null stream or when read returns 0 or -1; a null stream gives an empty
        // string, and rest then returns null.
        for (int n; in != null && (n = in.read(b)) > 0; ) {
            buf.write(b, 0, n);
        }
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }
}
