package com.galroto.gerrit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.galroto.gerrit.host.GerritHost;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.RemoteRefUpdate;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.teamforge.OrchestrateApi;
import standin.teamforge.StandIn;
import standin.teamforge.State;

/**
 * The plug-in's jobs on the real Gerrit 2.14 (stubs/gerrit) with the TeamForge stand-in
 * (stubs/teamforge, its example data) and the local RabbitMQ broker: started by git pushes, REST
 * calls and review actions, read back from the stand-in's state, the broker and Gerrit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TeamForgeNotificationIT {
    private static final Path BASEDIR = Paths.get(System.getProperty("notify.basedir", "."));
    private static final String REVIEWS = "orchestrate.reviews";
    private static final String CUSTOM = "orchestrate.custom";
    private static final int MAX_SIZE = 700;
    /** 004's history-protection plug-in, whose HistoryGuard emits the history-protection audit events. */
    private static final Path HP_JAR =
            BASEDIR.resolve("../004_galroto/target/galroto-plugins-1.0-SNAPSHOT-history-protection.jar");

    private static StandIn teamForge;
    private static State state;
    private static GerritHost gerrit;
    private static Connection amqp;
    private static Channel channel;
    private static Path work;

    @BeforeClass
    public static void start() throws Exception {
        state = State.load(BASEDIR.resolve("../stubs/teamforge/example/teamforge-data.json"));
        teamForge = startTeamForge(0);
        ConnectionFactory factory = new ConnectionFactory();
        factory.setUri("amqp://guest:guest@127.0.0.1:5672");
        amqp = factory.newConnection();
        channel = amqp.createChannel();
        for (String queue : Arrays.asList(REVIEWS, CUSTOM)) {
            channel.queueDeclare(queue, true, false, false, null);
            channel.queuePurge(queue);
        }

        Path site = BASEDIR.resolve("target/it-site").toAbsolutePath();
        deleteTree(site);
        copy(BASEDIR.resolve("src/main/resources/site/static/git-push_source.png"),
                site.resolve("static/git-push_source.png"));
        if (Files.exists(HP_JAR)) {
            copy(BASEDIR.resolve("../004_galroto/src/main/resources/com/galroto/gerrit/mail/HistoryProtection.vm"),
                    site.resolve("etc/mail/HistoryProtection.vm"));
        }
        Files.write(site.resolve("etc/secure.config"), Arrays.asList("[teamforge]",
                "\tpassword = admin-secret", "\tscmSharedSecret = " + state.scmSharedSecret));
        GerritHost.Builder host = GerritHost.builder(site);
        if (Files.exists(HP_JAR)) {
            host.plugin(HP_JAR);
        }
        gerrit = host
                .plugin(BASEDIR.resolve("target/teamforge-notification-1.0-SNAPSHOT.jar"))
                .config("teamforge.url", teamForge.url())
                .config("teamforge.username", "admin")
                .config("teamforge.externalSystemId", "exsy1001")
                .config("teamforge.jumboPushThreshold", "3")
                .config("teamforge.notificationMaxSize", String.valueOf(MAX_SIZE))
                .config("teamforge.refreshTimeout", "5")
                .config("teamforge.allowPushIfTeamForgeConnectionIsDown", "true")
                .config("teamforge.notificationGitMultiMailPyPath",
                        BASEDIR.resolve("../stubs/git-multimail").toAbsolutePath().normalize().toString())
                .start();
        for (String project : Arrays.asList("demo", "demo-docs")) {
            rest("PUT", "projects/" + project, "{\"create_empty_commit\":true}");
        }
        work = Files.createTempDirectory("notify-it");
    }

    @AfterClass
    public static void stop() throws Exception {
        if (gerrit != null) {
            gerrit.stop();
        }
        if (teamForge != null) {
            teamForge.stop();
        }
        if (amqp != null) {
            amqp.close();
        }
    }

    @Test
    public void a1_pushCreatesOneCommitObjectPerNewCommit() throws Exception {
        try (Git git = clone("demo")) {
            ObjectId first = commit(git, "first.txt", "First change");
            ObjectId second = commit(git, "second.txt", "Second change");
            push(git, "refs/heads/master");

            State.Commit object = awaitCommitObject(second.name());
            assertEquals("admin", object.author);
            assertTrue(object.comment, object.comment.startsWith("Second change"));
            assertEquals("reps1001", object.repositoryId);
            assertNotNull(awaitCommitObject(first.name()));
        }
    }

    @Test
    public void a2_jumboPushIsOneCommitObjectAndAWarning() throws Exception {
        try (Git git = clone("demo")) {
            List<ObjectId> commits = new ArrayList<>();
            for (int i = 1; i <= 4; i++) {
                commits.add(commit(git, "jumbo" + i + ".txt", "Jumbo " + i));
            }
            PushResult result = push(git, "refs/heads/master");

            assertTrue(result.getMessages(), result.getMessages().contains("JUMBO PUSH detected"));
            State.Commit object = awaitCommitObject(commits.get(3).name());
            assertEquals("GIT PUSH(4 commits)", last(object.operations));
            assertTrue(object.comment, object.comment.startsWith("Jumbo push with 4 commits"));
            assertEquals(null, commitObject(commits.get(1).name()));
        }
    }

    @Test
    public void a3_commitTeamForgeRefusesRejectsThePush() throws Exception {
        try (Git git = clone("demo-docs")) {
            commit(git, "doc.txt", "Without an artifact");
            RemoteRefUpdate refused = push(git, "refs/heads/master").getRemoteUpdate("refs/heads/master");
            assertEquals(RemoteRefUpdate.Status.REJECTED_OTHER_REASON, refused.getStatus());
            assertTrue(refused.getMessage(), refused.getMessage().contains("Rejected by TeamForge"));

            git.reset().setMode(org.eclipse.jgit.api.ResetCommand.ResetType.HARD).setRef("HEAD~1").call();
            ObjectId accepted = commit(git, "doc.txt", "Fixes artf1001");
            assertEquals(RemoteRefUpdate.Status.OK,
                    push(git, "refs/heads/master").getRemoteUpdate("refs/heads/master").getStatus());
            assertEquals("reps1002", awaitCommitObject(accepted.name()).repositoryId);
        }
    }

    @Test
    public void b1_reviewEventsGoToOrchestrateAndTheMergeMakesACommitObject() throws Exception {
        String change;
        try (Git git = clone("demo")) {
            ObjectId commit = commit(git, "review.txt", "Reviewed change");
            push(git, "refs/for/master");
            change = rest("GET", "changes/?q=commit:" + commit.name(), null).getAsJsonArray().get(0)
                    .getAsJsonObject().get("id").getAsString();
            rest("PUT", "accounts/alice", "{\"name\":\"Alice\",\"email\":\"alice@example.com\"}");
            rest("POST", "changes/" + change + "/reviewers", "{\"reviewer\":\"alice\"}");
            rest("POST", "changes/" + change + "/revisions/current/review",
                    "{\"message\":\"Looks fine\"}");
            rest("POST", "changes/" + change + "/abandon", "{}");
            rest("POST", "changes/" + change + "/restore", "{}");
            rest("POST", "changes/" + change + "/revisions/current/review",
                    "{\"labels\":{\"Code-Review\":2}}");
            rest("POST", "changes/" + change + "/submit", "{}");

            List<String> statuses = new ArrayList<>();
            for (int tries = 0; tries < 120 && !last(statuses, "").startsWith("submitted"); tries++) {
                for (JsonObject message : drain(REVIEWS)) {
                    assertEquals("1", message.get("api_version").getAsString());
                    assertTrue(message.has("source_association_key"));
                    JsonObject request = message.getAsJsonObject("request_data");
                    assertEquals(commit.name(), request.getAsJsonArray("files").get(0)
                            .getAsJsonObject().get("revision").getAsString());
                    JsonObject status = request.getAsJsonObject("status");
                    statuses.add(status.get("type").getAsString() + " " + status.get("name").getAsString());
                }
                Thread.sleep(500);
            }
            assertTrue(statuses.toString(), statuses.get(0).startsWith("open Patch set 1 created"));
            assertTrue(statuses.toString(), statuses.toString().contains("discarded"));
            assertTrue(statuses.toString(), last(statuses, "").startsWith("submitted"));
            String merged = rest("GET", "changes/" + change + "/revisions/current/commit", null)
                    .getAsJsonObject().get("commit").getAsString();
            assertNotNull(awaitCommitObject(merged));
        }
    }

    @Test
    public void b2_pushesGoToOrchestrateAsGitPushMessages() throws Exception {
        try (Git git = clone("demo")) {
            ObjectId head = commit(git, "pushed.txt", "Pushed for Orchestrate");
            push(git, "refs/heads/master");

            JsonObject custom = null;
            for (int tries = 0; tries < 60 && custom == null; tries++) {
                for (JsonObject message : drain(CUSTOM)) {
                    JsonObject data = message.getAsJsonObject("custom_data");
                    if (head.name().equals(data.get("head").getAsString())) {
                        custom = data;
                    }
                }
                Thread.sleep(500);
            }
            assertNotNull("no git-push message for " + head.name(), custom);
            assertEquals("git-push", custom.get("schema_id").getAsString());
            assertEquals(7, custom.get("schema_version").getAsInt());
            assertEquals("fast-forward", custom.get("action").getAsString());
            assertEquals("refs/heads/master", custom.get("ref").getAsString());
        }
    }

    @Test
    public void c1_forumNotificationsAreConfiguredListedAndSuggested() throws Exception {
        JsonObject added = rest("POST", "projects/demo/notify~notifications",
                "{\"transport_id\":\"forum1001\",\"ref_updates\":true,\"history_protection\":true}")
                .getAsJsonObject();
        assertEquals(0, added.get("error_code").getAsInt());

        JsonObject listed = rest("GET", "projects/demo/notify~notifications", null).getAsJsonObject();
        assertEquals("demo", listed.get("project_name").getAsString());
        JsonObject entry = listed.getAsJsonArray("notifications").get(0).getAsJsonObject();
        assertEquals("forum1001", entry.get("transport_id").getAsString());
        assertEquals("Code Reviews", entry.get("title").getAsString());
        assertTrue(entry.get("ref_updates").getAsBoolean());

        JsonArray suggested = rest("GET", "projects/demo/notify~suggest?q=code", null).getAsJsonArray();
        assertEquals(1, suggested.size());
        assertEquals("forum1001", suggested.get(0).getAsJsonObject().get("id").getAsString());

        assertTrue(rest("GET", "config/server/top-menus", null).toString()
                .contains("\"url\":\"#/x/notify/list/${projectName}\""));

        JsonObject otherProject = rest("POST", "projects/demo/notify~notifications",
                "{\"transport_id\":\"forum9999\",\"ref_updates\":true}").getAsJsonObject();
        assertEquals(4, otherProject.get("error_code").getAsInt());
    }

    @Test
    public void c2_restRefusesNonOwnersAndUsersTeamForgeDeniesTheForum() throws Exception {
        rest("PUT", "accounts/bob",
                "{\"name\":\"Bob\",\"email\":\"bob@example.com\",\"http_password\":\"bob-secret\"}");
        String bob = "Basic " + java.util.Base64.getEncoder()
                .encodeToString("bob:bob-secret".getBytes(StandardCharsets.UTF_8));
        assertEquals(1, rest(bob, "GET", "projects/demo/notify~notifications", null).getAsJsonObject()
                .get("error_code").getAsInt());

        String owners = rest("PUT", "groups/notify-owners", "{\"members\":[\"bob\"]}")
                .getAsJsonObject().get("id").getAsString();
        rest("POST", "projects/demo/access", "{\"add\":{\"refs/*\":{\"permissions\":{\"owner\":"
                + "{\"rules\":{\"" + owners + "\":{\"action\":\"ALLOW\"}}}}}}}");
        JsonObject denied = rest(bob, "POST", "projects/demo/notify~notifications",
                "{\"transport_id\":\"forum1002\",\"ref_updates\":true}").getAsJsonObject();
        assertEquals(2, denied.get("error_code").getAsInt());
        assertEquals("forum1002", denied.getAsJsonArray("notifications").get(0).getAsJsonObject()
                .get("transport_id").getAsString());
    }

    @Test
    public void c3_pushIsPostedToTheForumAsTopicAndReplies() throws Exception {
        try (Git git = clone("demo")) {
            commit(git, "forum1.txt", "Forum one");
            ObjectId big = commit(git, "forum2.txt", "Forum two", String.join("\n",
                    Collections.nCopies(100, "a line long enough to pass the size limit")));
            push(git, "refs/heads/master");

            State.Topic topic = awaitTopic("forum1001", 3);
            synchronized (state) {
                assertTrue(topic.title, topic.title.startsWith("[demo] branch master updated"));
                assertEquals("[demo] 01/02: Forum one", topic.posts.get(1).title);
                State.Post second = topic.posts.get(2);
                assertEquals("[demo] 02/02: Forum two", second.title);
                assertTrue(second.message.contains(big.name()));
                assertTrue(second.message, second.message.endsWith(
                        "Message exceeds size limit (" + MAX_SIZE + " bytes), the content was truncated."));
            }
        }
    }

    @Test
    public void c4_transportIsRemovedOnRequest() throws Exception {
        JsonObject removed = rest("POST", "projects/demo/notify~transport",
                "{\"transport_id\":\"forum1001\"}").getAsJsonObject();
        assertEquals(0, removed.get("error_code").getAsInt());
        JsonObject listed = rest("GET", "projects/demo/notify~notifications", null).getAsJsonObject();
        assertEquals(0, listed.getAsJsonArray("notifications").size());
    }

    @Test
    public void c5_forumGoneFromTeamForgeIsRemovedFromTheConfig() throws Exception {
        rest("POST", "projects/demo/notify~notifications",
                "{\"transport_id\":\"forum1002\",\"ref_updates\":true}");
        synchronized (state) {
            state.forums.remove(state.forum("forum1002"));
        }
        try (Git git = clone("demo")) {
            commit(git, "gone.txt", "Forum is gone");
            push(git, "refs/heads/master");
        }
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return rest("GET", "projects/demo/notify~notifications", null).getAsJsonObject()
                        .getAsJsonArray("notifications").size() == 0;
            }
        });
    }

    @Test
    public void c6_historyProtectionEventIsPostedToTheForum() throws Exception {
        Assume.assumeTrue("004's history-protection plug-in is not built", Files.exists(HP_JAR));
        // the project's TeamForge settings switch history protection on
        String administrators = rest("GET", "groups/Administrators", null).getAsJsonObject().get("id")
                .getAsString();
        rest("POST", "projects/demo/access", "{\"add\":{\"refs/meta/teamforge\":{\"permissions\":"
                + "{\"push\":{\"rules\":{\"" + administrators + "\":{\"action\":\"ALLOW\"}}}}}}}");
        ObjectId settingsCommit;
        try (Git git = clone("demo")) {
            git.fetch().setCredentialsProvider(credentials())
                    .setRefSpecs(new RefSpec("refs/meta/teamforge:refs/teamforge")).call();
            git.checkout().setName("teamforge").setCreateBranch(true).setStartPoint("refs/teamforge").call();
            Path file = git.getRepository().getWorkTree().toPath().resolve("project.config");
            Config config = new Config();
            if (Files.exists(file)) {
                config.fromText(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
            }
            config.setBoolean("project", null, "historyProtection", true);
            Files.write(file, config.toText().getBytes(StandardCharsets.UTF_8));
            git.add().addFilepattern("project.config").call();
            settingsCommit = git.commit().setMessage("Protect history").call().getId();
            RemoteRefUpdate settings = push(git, "refs/meta/teamforge").getRemoteUpdate("refs/meta/teamforge");
            assertEquals(settings.getMessage(), RemoteRefUpdate.Status.OK, settings.getStatus());
        }
        rest("POST", "projects/demo/notify~notifications",
                "{\"transport_id\":\"forum1001\",\"history_protection\":true}");
        rest("PUT", "projects/demo/branches/hp-gone", "{\"revision\":\"master\"}");
        rest("DELETE", "projects/demo/branches/hp-gone", null);

        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (state) {
                    for (State.Topic topic : state.forum("forum1001").topics) {
                        if (topic.title.startsWith("[History Protection] branch deletion on demo")
                                && topic.posts.get(0).message.contains("hp-gone")) {
                            return true;
                        }
                    }
                    return false;
                }
            }
        });
        // filtered out: the branch creation (ref_updates is off) and the meta ref's commit
        Thread.sleep(2000);
        synchronized (state) {
            for (State.Topic topic : state.forum("forum1001").topics) {
                assertFalse(topic.title, topic.title.contains("hp-gone created"));
            }
        }
        assertEquals(null, commitObject(settingsCommit.name()));
    }

    @Test
    public void d1_teamForgeDownQueuesCommitObjectsUntilItIsBack() throws Exception {
        rest("POST", "projects/demo/notify~notifications",
                "{\"transport_id\":\"forum1001\",\"history_protection\":true}");
        int port = teamForge.port();
        teamForge.stop();
        try (Git git = clone("demo")) {
            ObjectId queued = commit(git, "down.txt", "While TeamForge is down");
            PushResult result = push(git, "refs/heads/master");
            assertEquals(RemoteRefUpdate.Status.OK,
                    result.getRemoteUpdate("refs/heads/master").getStatus());
            assertTrue(result.getMessages(), result.getMessages().contains("will not be validated"));
            Thread.sleep(3000);
            assertEquals(null, commitObject(queued.name()));
            // the queue is kept in the plug-in's persistent cache across a restart of Gerrit
            gerrit.stop();

            teamForge = startTeamForge(port);
            gerrit = GerritHost.builder(gerrit.getSite()).start();
            assertNotNull(awaitCommitObject(queued.name()));

            // down again: the push is the first use of the forum notification above since the restart
            teamForge.stop();
            commit(git, "first.txt", "First forum use while TeamForge is down");
            git.getRepository().getConfig().setString("remote", "origin", "url", gerrit.getHttpUrl() + "a/demo");
            long start = System.currentTimeMillis();
            result = push(git, "refs/heads/master");
            assertTrue(result.getMessages(), System.currentTimeMillis() - start < 30000);
            assertEquals(RemoteRefUpdate.Status.OK, result.getRemoteUpdate("refs/heads/master").getStatus());
            teamForge = startTeamForge(port);
        }
    }

    private static StandIn startTeamForge(int port) throws IOException {
        StandIn standIn = new StandIn(state);
        standIn.start(port);
        standIn.route(OrchestrateApi.PREFIX, new OrchestrateApi(standIn));
        return standIn;
    }

    private static State.Commit commitObject(String sha1) {
        synchronized (state) {
            for (State.Commit c : state.commits) {
                if (sha1.equals(last(c.versions))) {
                    return c;
                }
            }
            return null;
        }
    }

    private static State.Commit awaitCommitObject(final String sha1) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return commitObject(sha1) != null;
            }
        });
        return commitObject(sha1);
    }

    private static State.Topic awaitTopic(final String forumId, final int posts) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (state) {
                    List<State.Topic> topics = state.forum(forumId).topics;
                    return !topics.isEmpty() && topics.get(topics.size() - 1).posts.size() >= posts;
                }
            }
        });
        synchronized (state) {
            List<State.Topic> topics = state.forum(forumId).topics;
            return topics.get(topics.size() - 1);
        }
    }

    private static List<JsonObject> drain(String queue) throws IOException {
        List<JsonObject> messages = new ArrayList<>();
        for (GetResponse r; (r = channel.basicGet(queue, true)) != null;) {
            messages.add(new JsonParser().parse(new String(r.getBody(), StandardCharsets.UTF_8))
                    .getAsJsonObject());
        }
        return messages;
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        for (int tries = 0; tries < 120; tries++) {
            if (condition.call()) {
                return;
            }
            Thread.sleep(500);
        }
        assertTrue("condition not met within 60 s", condition.call());
    }

    private static <T> T last(List<T> list) {
        return last(list, null);
    }

    private static <T> T last(List<T> list, T empty) {
        return list.isEmpty() ? empty : list.get(list.size() - 1);
    }

    private static Git clone(String project) throws Exception {
        File dir = Files.createTempDirectory(work, project).toFile();
        Git git = Git.cloneRepository().setURI(gerrit.getHttpUrl() + "a/" + project)
                .setCredentialsProvider(credentials()).setDirectory(dir).call();
        git.getRepository().getConfig().setString("user", null, "name", "Administrator");
        git.getRepository().getConfig().setString("user", null, "email", GerritHost.ADMIN_EMAIL);
        return git;
    }

    private static ObjectId commit(Git git, String file, String message, String... lines)
            throws Exception {
        Path path = git.getRepository().getWorkTree().toPath().resolve(file);
        Files.write(path, lines.length == 0 ? Collections.singletonList(message) : Arrays.asList(lines));
        git.add().addFilepattern(file).call();
        return git.commit().setMessage(message).setInsertChangeId(true).call().getId();
    }

    private static PushResult push(Git git, String ref) throws Exception {
        return git.push().setCredentialsProvider(credentials()).add("HEAD:" + ref).call().iterator().next();
    }

    private static UsernamePasswordCredentialsProvider credentials() {
        return new UsernamePasswordCredentialsProvider(GerritHost.ADMIN, GerritHost.ADMIN_PASSWORD);
    }

    private static JsonElement rest(String method, String path, String body) throws IOException {
        return rest(GerritHost.adminAuthorization(), method, path, body);
    }

    private static JsonElement rest(String authorization, String method, String path, String body)
            throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(gerrit.getHttpUrl() + "a/" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", authorization);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = c.getResponseCode();
        String text = read(status < 400 ? c.getInputStream() : c.getErrorStream());
        assertTrue(method + " " + path + ": " + status + " " + text, status < 400 || status == 409);
        text = text.startsWith(")]}'") ? text.substring(4) : text;
        return text.trim().isEmpty() ? new JsonObject() : new JsonParser().parse(text);
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void copy(Path from, Path to) throws IOException {
        Files.createDirectories(to.getParent());
        Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
    }

    private static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) {
            return;
        }
        try (java.util.stream.Stream<Path> paths = Files.walk(dir)) {
            paths.sorted(Collections.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }
}
