/*
 * Starts a real Gerrit host with the built teamforge-slave jar and an encrypted secure store,
 * pointed at a StandIn server, once for the whole class. The tests drive it from outside, over
 * REST, the plug-in's sync HTTP API, git over HTTP and SSH, and SSH commands. start first runs the
 * host with a wrong password and keeps the error log of that failed start, then starts it again
 * with the right one. All tests share the host, the site under target/it-slave, and the static key
 * and URLs. The helpers at the end wrap HTTP calls, SSH sessions, pushes and polling with a
 * deadline.
 */
package com.galroto.gerrit.replication.slave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galroto.gerrit.host.GerritHost;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.KeyPair;
import com.jcraft.jsch.Session;
import com.tornevan.crypto.EncryptedFileBasedConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Base64;
import java.util.concurrent.Callable;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.TransportConfigCallback;
import org.eclipse.jgit.storage.file.FileBasedConfig;
import org.eclipse.jgit.transport.JschConfigSessionFactory;
import org.eclipse.jgit.transport.OpenSshConfig;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.RemoteRefUpdate;
import org.eclipse.jgit.transport.SshTransport;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.eclipse.jgit.util.FS;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.teamforge.StandIn;
import standin.teamforge.State;

/**
 * The teamforge-slave plug-in as built, loaded by the Gerrit 2.14 host with replicationMode=SLAVE
 * against the TeamForge stand-in, used as TeamForge, the master and users use it: REST, the sync
 * daemon, git and SSH.
 */
public class SlaveReplicaIT {
    private static StandIn teamForge;
    private static GerritHost gerrit;
    private static String syncUrl;
    private static Path site;
    private static byte[] replicationKey;
    private static String refusedStartLog;

    @BeforeClass
    public static void start() throws Exception {
        // Deleting target/it-slave first removes the site, work and config trees left by an
        // earlier run, so the host and git init start on empty folders.
        Path work = Paths.get("target", "it-slave").toAbsolutePath();
        site = work.resolve("site");
        deleteTree(work.toFile());
        Files.createDirectories(site.resolve("etc"));

        // The key TeamForge hands the replica for its replication user "gerrit".
        JSch jsch = new JSch();
        // The private key bytes sign the SSH sessions of user gerrit in the tests. The public half
        // goes into the StandIn state below.
        KeyPair pair = KeyPair.genKeyPair(jsch, KeyPair.RSA, 2048);
        ByteArrayOutputStream priv = new ByteArrayOutputStream();
        pair.writePrivateKey(priv);
        replicationKey = priv.toByteArray();
        String publicKey = "ssh-rsa " + Base64.getEncoder().encodeToString(pair.getPublicKeyBlob())
                + " replication@test";

        State state = State.load(Paths.get(System.getProperty("teamforge.data")));
        for (State.ExternalSystem system : state.externalSystems) {
            if ("exsy1001".equals(system.id)) {
                // Only the external system with id exsy1001, the one named in the host config,
                // receives the replication user's public key.
                system.adapterParams.put("PublicKey", publicKey);
            }
        }
        teamForge = new StandIn(state);
        teamForge.start(0);

        // The free port is found before the host starts, so the same number goes into both
        // syncListenUrl and syncUrl. The tests call the sync API through syncUrl, under /api.
        int syncPort = freePort();
        syncUrl = "http://127.0.0.1:" + syncPort + "/api";
        GerritHost.Builder host = GerritHost.builder(site)
                .plugin(Paths.get(System.getProperty("teamforge.slave.jar")))
                .secureStore(Paths.get(System.getProperty("secure.store.jar")),
                        "com.google.gerrit.server.securestore.EncryptedSecureStore")
                .config("plugin.teamforge-slave.allowGroup", "Administrators")
                .config("teamforge.url", teamForge.url())
                .config("teamforge.username", "admin")
                .config("teamforge.externalSystemId", "exsy1001")
                .config("teamforge.replicationMode", "SLAVE")
                .config("teamforge.replicationEnabled", "true")
                .config("teamforge.syncListenUrl", "http://127.0.0.1:" + syncPort + "/");
        // the secrets as the crypto tool leaves them: first a wrong password, with which the plug-in
        // retries its login and Gerrit never answers, then the right one
        encryptSecrets("wrong-secret", state.scmSharedSecret);
        try {
            // A 60-second timeout bounds this attempt. The host is expected never to answer, so
            // start throws IOException and stop is never reached. If the host does start, fail
            // ends the class setup.
            host.timeoutSeconds(60).start().stop();
            fail("started with a wrong password");
        } catch (IOException notAnswering) {
            // The log of the refused start is kept. encryptedSecretsAreReadDecrypted strips this
            // prefix from the later log, so that test assumes the second start keeps writing to
            // the same error_log after it.
            refusedStartLog = new String(Files.readAllBytes(site.resolve("logs/error_log")), StandardCharsets.UTF_8);
        }
        encryptSecrets("admin-secret", state.scmSharedSecret);
        // The real start gets 300 seconds. If it throws, gerrit stays null, which stop checks for.
        gerrit = host.timeoutSeconds(300).start();
    }

    private static void encryptSecrets(String password, String sharedSecret) throws Exception {
        File secure = site.resolve("etc/secure.config").toFile();
        // The file is written in clear text first and then encrypted in place, overwriting
        // whatever an earlier call left.
        Files.write(secure.toPath(), ("[teamforge]\n\tpassword = " + password + "\n\tscmSharedSecret = "
                + sharedSecret + "\n").getBytes(StandardCharsets.UTF_8));
        EncryptedFileBasedConfig cfg = new EncryptedFileBasedConfig(secure, FS.DETECTED);
        cfg.load();
        cfg.encryptAndSave();
    }

    @AfterClass
    public static void stop() {
        // Either field can still be null if start failed partway, so each one is stopped only if
        // it was set.
        if (gerrit != null) {
            gerrit.stop();
        }
        if (teamForge != null) {
            teamForge.stop();
        }
    }

    @Test
    public void startUpPreparesAndRegistersTheReplica() throws Exception {
        // After start, all of these must exist: the replication user gerrit, its single SSH key
        // from the StandIn data, the admin's administrateServer capability and the
        // forgeServerAsCommitter right on All-Projects.
        JsonObject replicationUser = rest("GET", "accounts/gerrit", null).getAsJsonObject();
        assertEquals("TeamForge Replication User", replicationUser.get("name").getAsString());
        JsonArray keys = rest("GET", "accounts/gerrit/sshkeys", null).getAsJsonArray();
        assertEquals(1, keys.size());
        assertTrue(keys.get(0).getAsJsonObject().get("comment").getAsString().contains("replication@test"));
        assertTrue(rest("GET", "accounts/admin/capabilities", null).getAsJsonObject()
                .has("administrateServer"));
        String access = rest("GET", "projects/All-Projects/access", null).toString();
        assertTrue(access, access.contains("forgeServerAsCommitter"));

        // Registration runs 30 s after the start: TeamForge gets the replica, gerrit.config its id.
        String replicaId = waitFor(() -> {
            FileBasedConfig cfg = new FileBasedConfig(site.resolve("etc/gerrit.config").toFile(), FS.DETECTED);
            cfg.load();
            return cfg.getString("plugin", "teamforge-slave", "replicaId");
        }, 90);
        State.Replica replica = null;
        // The replica list is read under the state's lock, as the user edits further down are. The
        // loop keeps the last replica whose id matches.
        synchronized (teamForge.state()) {
            for (State.Replica r : teamForge.state().replicas) {
                if (r.id.equals(replicaId)) {
                    replica = r;
                }
            }
        }
        assertTrue(replicaId, replica != null);
        assertEquals("exsy1001", replica.externalSystemId);
        // The registered SSH port must equal the port the host listens on.
        assertEquals(gerrit.getSshPort(), replica.sshPort);
    }

    @Test
    public void syncApiRefreshesUsersFromTeamForge() throws Exception {
        // The first refresh creates bob's account. The test polls hasAccount for up to 30 s
        // because the account may appear only after the 200 answer.
        assertEquals(200, sync("refresh/users/bob"));
        waitFor(() -> hasAccount("bob") ? true : null, 30);
        synchronized (teamForge.state()) {
            // Both fields change under the lock, so the next refresh reads the two new values
            // together.
            user("bob").email = "bob@new.example.com";
            user("bob").fullName = "Bob Renamed";
        }
        assertEquals(200, sync("refresh/users/bob"));
        waitFor(() -> {
            JsonObject bob = rest("GET", "accounts/bob", null).getAsJsonObject();
            return "bob@new.example.com".equals(bob.get("email").getAsString())
                    && "Bob Renamed".equals(bob.get("name").getAsString()) ? true : null;
        }, 30);

        assertEquals(200, sync("status"));
        String status = syncBody("status?json");
        JsonObject stats = new JsonParser().parse(status).getAsJsonObject();
        // The two refreshes of bob above make at least 2 requests. The check uses >= because
        // refreshes from other tests can add more.
        assertTrue(status, stats.getAsJsonObject("userRefreshStats").get("requestsNo").getAsLong() >= 2);
        for (String path : new String[] {"refresh", "refresh/groups/Reviewers",
                "refresh/roles/projects.demo:role1001", "refresh/projects", "gerrit/users/bob/sshkeys"}) {
            assertEquals(path, 200, sync(path));
        }
        // An unknown path must get 404, not a generic answer.
        assertEquals(404, sync("no/such/endpoint"));
    }

    @Test
    public void teamForgeRoleMembersGetTheMatchingGroups() throws Exception {
        for (String name : new String[] {"alice", "dave"}) {
            sync("refresh/users/" + name);
            // name is a new variable on each pass, so the lambda may capture it. The HTTP
            // passwords set next let restAs log in as each user with Basic authorization.
            waitFor(() -> hasAccount(name) ? true : null, 30);
            rest("PUT", "accounts/" + name + "/password.http", "{\"http_password\":\"pw-" + name + "\"}");
        }
        String alice = restAs("alice", "pw-alice", "accounts/self/groups").toString();
        assertTrue(alice, alice.contains("TF: Demo: Developer"));
        assertTrue(alice, alice.contains("TF: Reviewers"));
        // The group list is checked as raw JSON text, so the group id is matched in its encoded
        // form, as it appears in the response.
        assertTrue(alice, alice.contains("teamforge%3Aproj1001%3Arole1001"));
        String dave = restAs("dave", "pw-dave", "accounts/self/groups").toString();
        // dave, refreshed the same way, must belong to neither group.
        assertFalse(dave, dave.contains("TF: Demo: Developer"));
        assertFalse(dave, dave.contains("TF: Reviewers"));
    }

    @Test
    public void onlyTheReplicationUserRunsProjectCommandsAndOnlyItAndTheAllowGroupPush() throws Exception {
        // The admin gets exit status 1 and the plug-in's refusal on stderr, while the same command
        // run by the replication user succeeds.
        assertEquals("Command only allowed for gerrit user.",
                ssh("admin", gerritAdminKey(), "teamforge-slave add-project replicated", 1).trim());
        ssh("gerrit", replicationKey, "teamforge-slave add-project replicated", 0);
        assertEquals("ACTIVE", rest("GET", "projects/replicated", null).getAsJsonObject()
                .get("state").getAsString());

        rest("PUT", "accounts/gerrit/password.http", "{\"http_password\":\"pw-gerrit\"}");
        // dave, not in allowGroup, may push by the project's rights: only the slave refuses him
        sync("refresh/users/dave");
        waitFor(() -> hasAccount("dave") ? true : null, 30);
        rest("PUT", "accounts/dave/password.http", "{\"http_password\":\"pw-dave\"}");
        rest("POST", "projects/replicated/access", "{\"add\":{\"refs/heads/*\":{\"permissions\":{\"push\":"
                + "{\"rules\":{\"global:Registered-Users\":{\"action\":\"ALLOW\"}}}}}}}");
        File work = Paths.get("target", "it-slave", "work").toFile();
        try (Git git = Git.init().setDirectory(work).call()) {
            // the first push after the start comes over HTTP, then SSH
            assertEquals("OK", push(git, GerritHost.ADMIN, GerritHost.ADMIN_PASSWORD));
            String overSsh = "ssh://admin@127.0.0.1:" + gerrit.getSshPort() + "/replicated";
            commit(git);
            assertEquals(RemoteRefUpdate.Status.OK, git.push().setRemote(overSsh)
                    .setTransportConfigCallback(sshAs("admin", gerritAdminKey()))
                    .setRefSpecs(new RefSpec("HEAD:refs/heads/master")).call().iterator().next()
                    .getRemoteUpdate("refs/heads/master").getStatus());
            String refused = push(git, "dave", "pw-dave");
            // The message of the refused update must end with the replica's text. gerrit's push
            // must then succeed.
            assertTrue(refused, refused.endsWith("Push operation to replication slave is prohibited."));
            assertEquals("OK", push(git, "gerrit", "pw-gerrit"));
        }

        ssh("gerrit", replicationKey, "teamforge-slave remove-project -p replicated", 0);
        // Removing the project hides it instead of deleting it, so its state can still be read.
        assertEquals("HIDDEN", rest("GET", "projects/replicated", null).getAsJsonObject()
                .get("state").getAsString());
    }

    @Test
    public void encryptedSecretsAreReadDecrypted() throws Exception {
        String secure = new String(Files.readAllBytes(site.resolve("etc/secure.config")), StandardCharsets.UTF_8);
        // The clear password must not appear in the file on disk once encryptSecrets has run.
        assertFalse(secure, secure.contains("admin-secret"));
        // with the right one the plug-in logged in: startUpPreparesAndRegistersTheReplica
        assertTrue(refusedStartLog, refusedStartLog.contains("Cannot query TeamForge to authenticate user"));
        assertTrue(refusedStartLog, refusedStartLog.contains("LoginFault"));
        String log = new String(Files.readAllBytes(site.resolve("logs/error_log")), StandardCharsets.UTF_8)
                .substring(refusedStartLog.length());
        assertFalse(log, log.contains("LoginFault"));
    }

    @Test
    public void groupsOfTheMastersProjectConfigAreRestored() throws Exception {
        ssh("gerrit", replicationKey, "teamforge-slave add-project restored", 0);
        // A fixed 40-digit id goes into the groups file. The final assertion compares the created
        // group's id with it.
        String uuid = "0123456789abcdef0123456789abcdef01234567";
        String url = "ssh://gerrit@127.0.0.1:" + gerrit.getSshPort() + "/restored";
        // the master replicates over SSH as "gerrit"
        TransportConfigCallback asReplicationUser = sshAs("gerrit", replicationKey);
        File work = Paths.get("target", "it-slave", "config").toFile();
        try (Git git = Git.init().setDirectory(work).call()) {
            // refs/meta/config is fetched into a remote-tracking ref and checked out as the local
            // branch config, so the commit below builds on the replica's current project config.
            git.fetch().setRemote(url).setTransportConfigCallback(asReplicationUser)
                    .setRefSpecs(new RefSpec("refs/meta/config:refs/remotes/origin/config")).call();
            git.checkout().setName("config").setCreateBranch(true).setStartPoint("refs/remotes/origin/config").call();
            Files.write(work.toPath().resolve("groups"),
                    (uuid + "\tReplicated Team\n").getBytes(StandardCharsets.UTF_8));
            // project.config names the group by the name that the groups file maps to the uuid.
            Files.write(work.toPath().resolve("project.config"), ("[access]\n\tinheritFrom = All-Projects\n"
                    + "[access \"refs/heads/*\"]\n\tread = group Replicated Team\n").getBytes(StandardCharsets.UTF_8));
            git.add().addFilepattern("groups").addFilepattern("project.config").call();
            git.commit().setMessage("groups of the master").setAuthor("Admin", "admin@example.com")
                    .setCommitter("Admin", "admin@example.com").call();
            PushResult pushed = git.push().setRemote(url).setTransportConfigCallback(asReplicationUser)
                    .setRefSpecs(new RefSpec("HEAD:refs/meta/config")).call().iterator().next();
            assertEquals(RemoteRefUpdate.Status.OK, pushed.getRemoteUpdate("refs/meta/config").getStatus());
        }
        // the replica's group takes the UUID the master's config names
        assertEquals(uuid, waitFor(() -> {
            JsonObject groups = rest("GET", "groups/", null).getAsJsonObject();
            return groups.has("Replicated Team")
                    ? groups.getAsJsonObject("Replicated Team").get("id").getAsString() : null;
        }, 30));
    }

    /** Commits a new file and pushes HEAD to master over HTTP; the status, or the message of a refusal. */
    private static String push(Git git, String user, String password) throws Exception {
        commit(git);
        // The a/ prefix on the URL makes Gerrit ask for the credentials given. A refused update
        // returns the server's message instead of OK.
        RemoteRefUpdate update = git.push()
                .setRemote(gerrit.getHttpUrl() + "a/replicated")
                .setRefSpecs(new RefSpec("HEAD:refs/heads/master"))
                .setCredentialsProvider(new UsernamePasswordCredentialsProvider(user, password))
                .call().iterator().next().getRemoteUpdate("refs/heads/master");
        return update.getStatus() == RemoteRefUpdate.Status.OK ? "OK" : update.getMessage();
    }

    private static void commit(Git git) throws Exception {
        File file = new File(git.getRepository().getWorkTree(), "a.txt");
        // Appending one byte on each call changes a.txt in every commit, so each push carries new
        // content.
        Files.write(file.toPath(), "a".getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
                StandardOpenOption.APPEND);
        git.add().addFilepattern("a.txt").call();
        git.commit().setMessage("replicated").setAuthor("Admin", "admin@example.com")
                .setCommitter("Admin", "admin@example.com").call();
    }

    private static TransportConfigCallback sshAs(String user, byte[] key) {
        return transport -> ((SshTransport) transport).setSshSessionFactory(new JschConfigSessionFactory() {
            @Override
            protected void configure(OpenSshConfig.Host host, Session session) {
                // Host key checking is turned off, so no known_hosts entry is needed.
                session.setConfig("StrictHostKeyChecking", "no");
            }

            @Override
            protected JSch createDefaultJSch(FS fs) throws JSchException {
                JSch jsch = new JSch();
                // The key bytes are added with no separate public key and no passphrase, under the
                // user name as the identity's name.
                jsch.addIdentity(user, key, null, null);
                return jsch;
            }
        });
    }

    private static State.User user(String name) {
        for (State.User u : teamForge.state().users) {
            if (u.username.equals(name)) {
                return u;
            }
        }
        // Callers hold the state's lock. An unknown name fails the test, with the name as the
        // message.
        throw new AssertionError(name);
    }

    private static boolean hasAccount(String name) throws IOException {
        // Any status other than 200, including 404 for a missing account, counts as absent, so
        // callers can poll this check.
        return status("GET", gerrit.getHttpUrl() + "a/accounts/" + name, GerritHost.adminAuthorization()) == 200;
    }

    private static byte[] gerritAdminKey() throws IOException {
        return Files.readAllBytes(gerrit.getAdminSshKey());
    }

    private static int sync(String path) throws IOException {
        // The sync API is called with no Authorization header.
        return status("GET", syncUrl + "/" + path, null);
    }

    private static String syncBody(String path) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(syncUrl + "/" + path).openConnection();
        return read(c.getInputStream());
    }

    private static int status(String method, String url, String authorization) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        if (authorization != null) {
            c.setRequestProperty("Authorization", authorization);
        }
        int code = c.getResponseCode();
        // Only the status is needed, so the connection is released as soon as it is read.
        c.disconnect();
        return code;
    }

    private static JsonElement rest(String method, String path, String json) throws IOException {
        return call(method, path, json, GerritHost.adminAuthorization());
    }

    private static JsonElement restAs(String user, String password, String path) throws IOException {
        String basic = "Basic " + Base64.getEncoder().encodeToString(
                (user + ":" + password).getBytes(StandardCharsets.UTF_8));
        return call("GET", path, null, basic);
    }

    private static JsonElement call(String method, String path, String json, String authorization)
            throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(gerrit.getHttpUrl() + "a/" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", authorization);
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        // A status of 300 or more throws with the method, path and code, so a REST failure stops
        // the test at the call that caused it.
        if (c.getResponseCode() >= 300) {
            throw new IOException(method + " " + path + ": " + c.getResponseCode());
        }
        String body = read(c.getInputStream());
        // Gerrit puts a guard line before its JSON answers, so everything up to the first newline
        // is dropped before parsing.
        return new JsonParser().parse(body.substring(body.indexOf('\n') + 1));
    }

    /** Runs a command over SSH and returns what it wrote to stderr (or stdout when it succeeded). */
    private static String ssh(String user, byte[] key, String command, int expectedExit) throws Exception {
        JSch jsch = new JSch();
        jsch.addIdentity(user, key, null, null);
        Session session = jsch.getSession(user, "127.0.0.1", gerrit.getSshPort());
        session.setConfig("StrictHostKeyChecking", "no");
        session.connect(30000);
        try {
            ChannelExec exec = (ChannelExec) session.openChannel("exec");
            exec.setCommand(command);
            ByteArrayOutputStream err = new ByteArrayOutputStream();
            exec.setErrStream(err);
            InputStream out = exec.getInputStream();
            // The output stream is taken before connect, so output the command writes early is not
            // lost.
            exec.connect(30000);
            String stdout = read(out);
            // stdout reaching its end does not mean the exit status is known yet, so the channel
            // is checked every 50 ms until it closes.
            while (!exec.isClosed()) {
                Thread.sleep(50);
            }
            assertEquals(command + ": " + err, expectedExit, exec.getExitStatus());
            return expectedExit == 0 ? stdout : new String(err.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            session.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        // Reads until read returns -1 at the end of the stream; with an 8192-byte buffer it never
        // returns 0 before then.
        for (int n; (n = in.read(b)) > 0;) {
            buf.write(b, 0, n);
        }
        in.close();
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    private static <T> T waitFor(Callable<T> check, int seconds) throws Exception {
        // seconds * 1000L is computed as a long. For 30 the deadline is 30000 ms ahead, and the
        // check runs about 60 times, 500 ms apart.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            T value = check.call();
            if (value != null) {
                return value;
            }
            Thread.sleep(500);
        }
        // fail always throws, so the null return is never reached.
        fail("not within " + seconds + " s");
        return null;
    }

    private static int freePort() throws IOException {
        // Port 0 makes the system pick a free port. The socket closes on return, leaving the port
        // free for the host.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private static void deleteTree(File f) {
        // listFiles returns null for a plain file or a missing path, which ends the recursion.
        // Children are removed before their folder, and the result of delete is ignored.
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        f.delete();
    }
}
