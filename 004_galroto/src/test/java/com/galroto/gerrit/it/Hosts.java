/*
 * Static helpers the integration tests share to start and stop child processes and to reach a
 * Gerrit host through git over ssh, ssh commands and HTTP. A test class starts the TeamForge
 * server process with startStandIn, builds a site with prepareSite for GerritHost's builder, calls
 * grantAdminAllRefs, then works with git/gitOk, gerritRest/http and streamEvents with await, and
 * ends everything with stop and GerritHost.stop. Child output is either read to its end (read) or
 * consumed by a daemon thread (drain), so no child waits on a full output pipe. Calls return a
 * Result holding the status code and the text.
 */
package com.galroto.gerrit.it;

import com.galroto.gerrit.host.GerritHost;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * What the integration tests start: the TeamForge stand-in (its runnable jar, in a child process
 * on a free port, on a copy of the example data), a Gerrit site whose plugins/ already holds the
 * plug-in jars when Init runs (so their init steps run), git and ssh against the Gerrit host, and
 * plain HTTP calls.
 */
final class Hosts {
    /**
     * Used as teamforge.username; the matching password goes into secure.config in prepareSite and
     * must equal the one the TeamForge data expects for this user.
     */
    static final String TF_ADMIN = "admin";
    static final String TF_ADMIN_PASSWORD = "admin-secret";

    private Hosts() {
    }

    static Path jar(String property) {
        // The path comes from a system property set for the test JVM; if the property is missing,
        // Paths.get fails with a NullPointerException.
        return Paths.get(System.getProperty(property));
    }

    static int freePort() throws IOException {
        // Port 0 makes the system pick an unused port; the socket is closed on return so the
        // caller can bind that number.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Starts the stand-in on a copy of its example data; returns the process, its URL in url[0]. */
    static Process startStandIn(Path work, String[] url) throws Exception {
        Path data = work.resolve("teamforge-data.json");
        // The process runs on a copy of the data file, so whatever it writes leaves the packaged
        // data unchanged. It is started with "0" and the copy as arguments, and its merged output
        // is read line by line until one contains "listening on "; the rest of that line, trimmed,
        // becomes url[0]. From then on drain keeps reading in the background so the child never
        // blocks on a full pipe. If the output ends first, an IOException is thrown.
        Files.createDirectories(work);
        Files.copy(jar("standin.data").toAbsolutePath(), data, StandardCopyOption.REPLACE_EXISTING);
        Process p = new ProcessBuilder(javaBin(), "-jar", jar("standin.jar").toString(), "0", data.toString())
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
        String line;
        while ((line = out.readLine()) != null) {
            int at = line.indexOf("listening on ");
            if (at >= 0) {
                url[0] = line.substring(at + "listening on ".length()).trim();
                drain(out, null);
                return p;
            }
        }
        throw new IOException("stand-in ended before it listened");
    }

    /** A new site holding the secure settings and, in plugins/, the jars (Init runs their init steps). */
    static Path prepareSite(Path site, Path... plugins) throws IOException {
        // The whole site is deleted first, so each run starts with only the files written here.
        deleteTree(site);
        Files.createDirectories(site.resolve("etc"));
        // The [teamforge] secure settings are written before the host starts so the plug-ins find
        // the password and shared secret when they load.
        Files.write(site.resolve("etc/secure.config"), ("[teamforge]\n\tpassword = " + TF_ADMIN_PASSWORD
                + "\n\tscmSharedSecret = example-scm-shared-secret\n").getBytes(StandardCharsets.UTF_8));
        Path dir = Files.createDirectories(site.resolve("plugins"));
        // The jars are in plugins/ before Init runs, so their init steps run with it.
        for (Path p : plugins) {
            Files.copy(p, dir.resolve(p.getFileName()), StandardCopyOption.REPLACE_EXISTING);
        }
        return site;
    }

    static String sshCommand(GerritHost gerrit) {
        // One space-separated string serves both as GIT_SSH_COMMAND and, split on spaces, as an
        // argv in streamEvents, so the key path must hold no spaces. Host key checking and the
        // known-hosts file are disabled, and ssh-rsa is re-enabled for host keys and public keys.
        return "ssh -i " + gerrit.getAdminSshKey() + " -p " + gerrit.getSshPort()
                + " -o StrictHostKeyChecking=no -o UserKnownHostsFile=/dev/null -o LogLevel=ERROR"
                + " -o HostKeyAlgorithms=+ssh-rsa -o PubkeyAcceptedAlgorithms=+ssh-rsa";
    }

    static String sshUrl(GerritHost gerrit, String project) {
        // The user is always admin, matching the key sshCommand passes.
        return "ssh://admin@127.0.0.1:" + gerrit.getSshPort() + "/" + project;
    }

    /** Runs git in dir; returns exit code and output (stdout and stderr). */
    static Result git(GerritHost gerrit, Path dir, String... args) throws Exception {
        // user.name and user.email are set on each call so commits need no global git
        // configuration; the email is GerritHost.ADMIN_EMAIL, the address the mail checks look
        // for.
        List<String> cmd = new ArrayList<>(Arrays.asList("git", "-c", "user.name=Administrator",
                "-c", "user.email=" + GerritHost.ADMIN_EMAIL));
        cmd.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true);
        pb.environment().put("GIT_SSH_COMMAND", sshCommand(gerrit));
        Process p = pb.start();
        // Output is read to its end before waiting, since a child writing more than the pipe holds
        // would otherwise never finish; waitFor then allows at most 120 seconds.
        String out = read(p.getInputStream());
        p.waitFor(120, TimeUnit.SECONDS);
        return new Result(p.exitValue(), out);
    }

    /** Runs git and fails the test unless it succeeds. */
    static String gitOk(GerritHost gerrit, Path dir, String... args) throws Exception {
        // The thrown AssertionError carries the arguments and git's full output, so a failing
        // setup step shows why.
        Result r = git(gerrit, dir, args);
        if (r.code != 0) {
            throw new AssertionError("git " + Arrays.toString(args) + " failed:\n" + r.out);
        }
        return r.out;
    }

    /** The lines "gerrit stream-events" prints, collected as they come. */
    static Process streamEvents(GerritHost gerrit, List<String> lines) throws IOException {
        // The ssh command is split into an argv, followed by user@host and the remote command;
        // drain appends every printed line to lines on a daemon thread, and callers search it with
        // await.
        List<String> cmd = new ArrayList<>(Arrays.asList(sshCommand(gerrit).split(" ")));
        cmd.addAll(Arrays.asList("admin@127.0.0.1", "gerrit", "stream-events"));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        drain(new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8)), lines);
        return p;
    }

    /** Waits until a collected line contains all the parts; returns it. */
    static String await(List<String> lines, String... parts) throws InterruptedException {
        // Rescans the whole list every 100 ms for up to 300 rounds, about 30 seconds; the first
        // line containing every part wins, in any order within the line, so calls with ["DELETE",
        // "refs/heads/gone2"] match one event holding both.
        for (int i = 0; i < 300; i++) {
            for (String line : lines) {
                boolean all = true;
                for (String part : parts) {
                    all &= line.contains(part);
                }
                if (all) {
                    return line;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no line with " + Arrays.toString(parts) + " in " + lines);
    }

    static Result http(String method, String url, String authorization, String contentType, String body)
            throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        // Redirects are not followed so callers can check a 303 and its Location themselves.
        c.setInstanceFollowRedirects(false);
        if (authorization != null) {
            c.setRequestProperty("Authorization", authorization);
        }
        c.setRequestProperty("Accept", "application/json, */*;q=0.1");
        // The body and Content-Type are sent only when there is a body; a GET passes null for
        // both.
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", contentType);
            try (OutputStream o = c.getOutputStream()) {
                o.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = c.getResponseCode();
        // HttpURLConnection throws from getInputStream for status 400 and above, so the error
        // stream is read instead; it may be null when there is no body, which gives empty text.
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        String text = in == null ? "" : read(in);
        Result r = new Result(code, text);
        r.location = c.getHeaderField("Location");
        r.authenticate = c.getHeaderField("WWW-Authenticate");
        return r;
    }

    static Result gerritRest(GerritHost gerrit, String method, String path, String json) throws IOException {
        // The "a/" prefix makes Gerrit authenticate the admin's credentials. Gerrit starts JSON
        // replies with ")]}'"; those four characters are cut off so the rest parses, and other
        // replies stay unchanged.
        Result r = http(method, gerrit.getHttpUrl() + "a/" + path, GerritHost.adminAuthorization(),
                "application/json", json);
        r.out = r.out.startsWith(")]}'") ? r.out.substring(4).trim() : r.out;
        return r;
    }

    /** Lets the administrators create, force-push and delete any ref (All-Projects). */
    static void grantAdminAllRefs(GerritHost gerrit) throws IOException {
        // Reduces the group's JSON to the value of the first "id" key that directly follows a '{'
        // or ','.
        String admins = gerritRest(gerrit, "GET", "groups/Administrators", null).out
                .replaceAll("(?s)^.*?[{,]\"id\": *\"([^\"]+)\".*$", "$1");
        String rule = "{\"" + admins + "\":{\"action\":\"ALLOW\",\"force\":true}}";
        Result r = gerritRest(gerrit, "POST", "projects/All-Projects/access", "{\"add\":{\"refs/*\":{\"permissions\":{"
                + "\"create\":{\"rules\":" + rule + "},\"push\":{\"rules\":" + rule + "}}}}}");
        // Setup stops here on any status other than 200, with the group id and reply, instead of
        // failing later at a push.
        if (r.code != 200) {
            throw new IOException("cannot grant to " + admins + ": " + r.code + " " + r.out);
        }
    }

    private static void drain(final BufferedReader in, final List<String> into) {
        // Reads to end of stream so the child's output never fills the pipe; with a null list the
        // lines are only discarded. The thread is a daemon so it never keeps the JVM alive, and an
        // IOException just ends it.
        Thread t = new Thread(() -> {
            try {
                String line;
                while ((line = in.readLine()) != null) {
                    if (into != null) {
                        into.add(line);
                    }
                }
            } catch (IOException ended) {
                // the process ended
            }
        });
        t.setDaemon(true);
        t.start();
    }

    static List<String> lines() {
        // Copy-on-write lets await iterate while the drain thread appends, without a
        // ConcurrentModificationException; each scan sees a snapshot.
        return new CopyOnWriteArrayList<>();
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        // Collects all bytes in 8 KiB chunks and decodes them as UTF-8 only at the end, so a
        // character split across two chunks stays intact.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    static void deleteTree(Path dir) throws IOException {
        if (Files.exists(dir)) {
            try (Stream<Path> s = Files.walk(dir)) {
                // Reverse order of the walked paths puts every child before its parent, so each
                // directory is already empty when its turn comes; failures of File.delete are
                // ignored.
                s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }

    static void stop(Process p) throws InterruptedException {
        // Null is ignored so callers can pass a process that never started; destroy asks the
        // process to end and up to 10 seconds are allowed for it.
        if (p != null) {
            p.destroy();
            p.waitFor(10, TimeUnit.SECONDS);
        }
    }

    private static String javaBin() {
        // Children run on the same Java installation as the tests.
        return Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    }

    /**
     * code is fixed at construction; out may be rewritten by gerritRest, and location and
     * authenticate are filled only by http. toString gives "code text" for assertion messages.
     */
    static final class Result {
        final int code;
        String out;
        String location;
        String authenticate;

        Result(int code, String out) {
            this.code = code;
            this.out = out;
        }

        @Override
        public String toString() {
            return code + " " + out;
        }
    }
}
