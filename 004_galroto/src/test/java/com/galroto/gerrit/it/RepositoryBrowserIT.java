/*
 * Runs the repository-browser plug-in's REST API end to end: a Gerrit host with the plug-in
 * serving on its own port, a TeamForge server process issuing bearer tokens, and a demo repository
 * built once in start(). Each call() fetches a fresh token for its user from tfUrl and then
 * requests api, so the tests cover token handling as well as the Gerrit data behind each endpoint.
 * Tests share the demo project, its change and the backup ref, and several of them change that
 * state, such as merging the change, setting the submit type or deleting the backup. The slave
 * plug-in is loaded only inside tokensDecideWhoCalls, because while loaded it refuses ref updates.
 */
package com.galroto.gerrit.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.galroto.gerrit.host.GerritHost;
import com.galroto.gerrit.it.Hosts.Result;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The repository-browser plug-in in the Gerrit host, with the TeamForge stand-in (version 8.1,
 * tokens, SOAP) and 002's sync server (the teamforge-slave plug-in in SLAVE mode) that creates
 * users Gerrit does not know yet. The repository "demo" has branches, tags, a merge and a change
 * with a comment and a vote on the branch "review", where changes are merged.
 */
public class RepositoryBrowserIT {
    private static final Path WORK = Paths.get("target/it-repository-browser");
    /**
     * The name written into etc/qualityGates/sum.xml; tests find the gate in the list and select
     * it by this exact string.
     */
    private static final String GATE = "1+1 = 2 for Code-Review";
    /**
     * Pushed directly by makeDemo, so "demo" has a deletion backup without any plug-in creating
     * one; teamForgeDataRulesQualityGateAndRewrites expects it as the only rewrite and deletes it.
     */
    private static final String BACKUP = "refs/delete/20200101120000-gone--admin";
    private static Process standIn;
    private static String tfUrl;
    private static GerritHost gerrit;
    /**
     * Base URL of the plug-in's own HTTP server on rbPort, not of Gerrit's HTTP URL.
     */
    private static String api;
    private static Path clone;
    private static String master;
    /**
     * SHA-1 of the annotated tag object v2, not of the commit it points at.
     */
    private static String tagV2;
    private static int change;

    @BeforeClass
    public static void start() throws Exception {
        String[] url = new String[1];
        standIn = Hosts.startStandIn(WORK.resolve("teamforge"), url);
        tfUrl = url[0];
        // The plug-in listens on a port of its own, set through repository-browser.listenUrl.
        int rbPort = Hosts.freePort();
        api = "http://127.0.0.1:" + rbPort + "/git/api";
        Path rb = Hosts.jar("repository.browser.jar");
        Path site = Hosts.prepareSite(WORK.resolve("site"), rb);
        // Written before the host starts so the gate is listed by /2/qualityGates; it requires
        // Code-Review votes summing to at least 2.
        Files.createDirectories(site.resolve("etc/qualityGates"));
        Files.write(site.resolve("etc/qualityGates/sum.xml"), ("<cn:GerritWorkflow"
                + " xmlns:cn=\"http://www.collab.net/gerritworkflow\" version=\"1\" name=\"" + GATE + "\""
                + " description=\"Sum of Code-Review at least 2\" enableCodeReview=\"true\""
                + " enableVerification=\"false\"><cn:SubmitRule displayName=\"Sum\" actionIfSatisfied=\"allow\">"
                + "<cn:VotingCondition votingCategory=\"Code-Review\"><cn:VoteSummingFilter minSum=\"2\"/>"
                + "</cn:VotingCondition></cn:SubmitRule></cn:GerritWorkflow>").getBytes(StandardCharsets.UTF_8));
        // A one-second plugin check frequency makes Gerrit notice quickly the slave jar that
        // slavePlugin copies in and removes; the replication settings give that plug-in SLAVE mode
        // and a sync server on a free port.
        gerrit = GerritHost.builder(site)
                .plugin(rb)
                .config("plugins.checkFrequency", "1 s")
                .config("teamforge.url", tfUrl)
                .config("teamforge.username", Hosts.TF_ADMIN)
                .config("teamforge.externalSystemId", "exsy1001")
                .config("teamforge.replicationMode", "SLAVE")
                .config("teamforge.replicationEnabled", "true")
                .config("teamforge.syncListenUrl", "http://127.0.0.1:" + Hosts.freePort() + "/")
                .config("repository-browser.listenUrl", "http://127.0.0.1:" + rbPort + "/")
                .start();
        Hosts.grantAdminAllRefs(gerrit);
        makeDemo();
        // "viewer" exists so reviewer suggestion and adding a reviewer have a known account to
        // find.
        Hosts.gerritRest(gerrit, "PUT", "accounts/viewer", "{\"name\":\"Viewer\",\"email\":\"viewer@example.com\"}");
    }

    /**
     * Loads or unloads 002's slave plug-in, whose sync server creates unknown users; while it is
     * loaded, it refuses every ref update, as a replica does.
     */
    private static void slavePlugin(boolean load) throws Exception {
        Path slave = Hosts.jar("slave.jar");
        // Placed under the site's plugins directory, where Gerrit's periodic scan loads and
        // unloads it.
        Path installed = gerrit.getSite().resolve("plugins").resolve(slave.getFileName());
        if (load) {
            Files.copy(slave, installed);
        } else {
            Files.delete(installed);
        }
        // Polls the plug-in list up to 600 times at 100 ms, about 60 seconds, until the plug-in's
        // presence matches load; the assertEquals after the loop fails if it never does.
        for (int i = 0; i < 600 && load != Hosts.gerritRest(gerrit, "GET", "plugins/", null).out
                .contains("teamforge-slave"); i++) {
            Thread.sleep(100);
        }
        assertEquals(load, Hosts.gerritRest(gerrit, "GET", "plugins/", null).out.contains("teamforge-slave"));
    }

    @AfterClass
    public static void stop() throws Exception {
        if (gerrit != null) {
            gerrit.stop();
        }
        Hosts.stop(standIn);
    }

    private static void write(String file, String text) throws Exception {
        Path p = clone.resolve(file);
        // Parent directories are created so nested paths such as src/a.txt can be written.
        Files.createDirectories(p.getParent());
        Files.write(p, text.getBytes(StandardCharsets.UTF_8));
    }

    private static String git(String... args) throws Exception {
        // Output is trimmed so rev-parse results can be used directly as SHAs.
        return Hosts.gitOk(gerrit, clone, args).trim();
    }

    /** master (a merge of develop), develop, feature, tags v1 and v2 (annotated), change 1. */
    private static void makeDemo() throws Exception {
        // create_empty_commit gives master a first commit, so the clone below has a branch to
        // check out.
        Hosts.gerritRest(gerrit, "PUT", "projects/demo", "{\"create_empty_commit\":true}");
        Hosts.deleteTree(WORK.resolve("clone"));
        clone = Files.createDirectories(WORK.resolve("clone"));
        String url = Hosts.sshUrl(gerrit, "demo");
        git("clone", "-q", url, ".");
        write("src/a.txt", "hello\nworld\n");
        write("README.md", "# Demo\n");
        git("add", "-A");
        git("commit", "-qm", "Add sources");
        // v1 is lightweight and v2 annotated on the same commit; rev-parse v2 later yields the tag
        // object's SHA, which tag-by-sha must map back to "v2".
        git("tag", "v1");
        git("tag", "-a", "v2", "-m", "Release 2");
        git("checkout", "-qb", "develop");
        write("src/a.txt", "hello\nthere\nworld\n");
        git("commit", "-qam", "Develop change");
        git("checkout", "-q", "master");
        write("src/b.txt", "extra\n");
        git("add", "-A");
        git("commit", "-qm", "Master change");
        // feature branches from master after "Master change" but before the merge, which is what
        // gives it its divergence from master.
        git("checkout", "-qb", "feature");
        write("src/c.txt", "feature\n");
        git("add", "-A");
        git("commit", "-qm", "Feature work");
        git("checkout", "-q", "master");
        // The merge of develop gives master a tip with two parents, which repositoryIsBrowsed
        // checks.
        git("merge", "-q", "--no-ff", "develop", "-m", "Merge develop");
        // review starts at master's tip; the change below is pushed for review and later merged
        // into it.
        git("push", "-q", url, "HEAD:refs/heads/master", "develop:refs/heads/develop",
                "feature:refs/heads/feature", "HEAD:refs/heads/review", "refs/tags/v1:refs/tags/v1",
                "refs/tags/v2:refs/tags/v2");
        master = git("rev-parse", "HEAD");
        tagV2 = git("rev-parse", "v2");
        write("src/b.txt", "extra\nchange\n");
        // The Change-Id is "I" followed by the blob SHA-1 of src/b.txt at HEAD, giving the 40 hex
        // digits Gerrit expects; pushing to refs/for/review opens the change on branch review.
        git("commit", "-qam", "A change for review\n\nChange-Id: I" + git("rev-parse", "HEAD:src/b.txt"));
        git("push", "-q", url, "HEAD:refs/for/review");
        // The change commit is dropped locally, so BACKUP is created at master's tip; creating a
        // ref outside refs/heads relies on the create permission from grantAdminAllRefs.
        git("reset", "-q", "--hard", "HEAD~1");
        git("push", "-q", url, "HEAD:" + BACKUP);
        JsonArray changes = parse(Hosts.gerritRest(gerrit, "GET", "changes/?q=project:demo", null).out)
                .getAsJsonArray();
        // At this point "demo" has exactly one change, so the first result is it.
        change = changes.get(0).getAsJsonObject().get("_number").getAsInt();
        Hosts.gerritRest(gerrit, "POST", "changes/" + change + "/revisions/current/review",
                "{\"message\":\"Looks fine\",\"labels\":{\"Code-Review\":1},"
                        + "\"comments\":{\"src/b.txt\":[{\"line\":2,\"message\":\"why?\"}]}}");
    }

    private static JsonElement parse(String json) {
        return new JsonParser().parse(json);
    }

    private static String token(String user, String password, String service) throws Exception {
        // Password grant against tfUrl's /sf/auth/token; the scope "urn:ctf:services:<service>" is
        // URL-encoded because of its colons, while user and password are sent unencoded and must
        // be plain words. The token is read from access_token.
        Result r = Hosts.http("POST", tfUrl + "/sf/auth/token", null, "application/x-www-form-urlencoded",
                "grant_type=password&client_id=it&username=" + user + "&password=" + password
                        + "&scope=" + URLEncoder.encode("urn:ctf:services:" + service, "UTF-8"));
        assertEquals(r.out, 200, r.code);
        return parse(r.out).getAsJsonObject().get("access_token").getAsString();
    }

    private static Result call(String user, String method, String path, String json) throws Exception {
        // A null user sends no Authorization header, so the request is anonymous; any other user
        // gets a new token, with the password user + "-secret", on every call.
        String auth = null;
        if (user != null) {
            auth = "Bearer " + token(user, user + "-secret", "gerrit");
        }
        return Hosts.http(method, api + path, auth, json == null ? null : "application/json", json);
    }

    private static JsonObject ok(String user, String method, String path, String json) throws Exception {
        Result r = call(user, method, path, json);
        // Accepts 200 or 204; the parsed object is returned only when the body starts with '{', so
        // empty or non-object replies give null.
        assertTrue(method + " " + path + ": " + r, r.code == 200 || r.code == 204);
        return r.out.trim().startsWith("{") ? parse(r.out).getAsJsonObject() : null;
    }

    private static JsonObject admin(String method, String path, String json) throws Exception {
        return ok("admin", method, path, json);
    }

    private static void assertError(Result r, int status, String code) {
        // Every error of the API must have the expected status and a JSON body with a "code" and a
        // "message".
        assertEquals(r.toString(), status, r.code);
        JsonObject error = parse(r.out).getAsJsonObject();
        assertEquals(r.toString(), code, error.get("code").getAsString());
        assertTrue(r.toString(), error.has("message"));
    }

    @Test
    public void tokensDecideWhoCalls() throws Exception {
        // A valid token is accepted both as a Bearer header and as the access_token query
        // parameter.
        String valid = token("admin", "admin-secret", "gerrit");
        assertEquals(200, Hosts.http("GET", api + "/2/repos/demo/branches", "Bearer " + valid, null, null).code);
        assertEquals(200, Hosts.http("GET", api + "/2/repos/demo/branches?access_token=" + valid, null, null, null)
                .code);

        // A token issued for the scope of service "other" must be refused with 401 invalid_token,
        // in the body and in the WWW-Authenticate header.
        Result wrongAudience = Hosts.http("GET", api + "/2/repos/demo/branches",
                "Bearer " + token("admin", "admin-secret", "other"), null, null);
        assertError(wrongAudience, 401, "invalid_token");
        assertTrue(wrongAudience.authenticate, wrongAudience.authenticate.contains("error=\"invalid_token\""));
        // Replaces the four characters right after the last '.' with "AAAA" and keeps the rest, so
        // the token keeps its length and dots but its last part no longer matches what was issued.
        String forged = valid.substring(0, valid.lastIndexOf('.') + 1) + "AAAA" + valid.substring(valid.lastIndexOf('.') + 5);
        assertError(Hosts.http("GET", api + "/2/repos/demo/branches", "Bearer " + forged, null, null), 401,
                "invalid_token");

        // anonymous reads the versions and the quality gates, but not a repository whose refs it cannot all read
        assertEquals(200, call(null, "GET", "/", null).code);
        assertEquals(200, call(null, "GET", "/2/qualityGates", null).code);
        assertError(call(null, "GET", "/2/repos/demo/branches", null), 403, "forbidden");

        // a TeamForge user Gerrit does not know yet is created through the sync server
        slavePlugin(true);
        try {
            // alice has no Gerrit account before the call; the call itself is refused with 403,
            // yet afterwards the account exists with the full name from the TeamForge data.
            assertEquals(404, Hosts.gerritRest(gerrit, "GET", "accounts/alice", null).code);
            assertError(call("alice", "GET", "/2/repos/demo/branches", null), 403, "forbidden");
            Result alice = Hosts.gerritRest(gerrit, "GET", "accounts/alice", null);
            assertEquals(alice.out, 200, alice.code);
            assertTrue(alice.out, alice.out.contains("Alice Developer"));
        } finally {
            slavePlugin(false);
        }
    }

    @Test
    public void versionsAndDocumentation() throws Exception {
        JsonObject versions = ok(null, "GET", "/", null);
        // The first listed API version is 2, the prefix of every path below.
        assertEquals(2, versions.getAsJsonArray("items").get(0).getAsJsonObject().get("versionNumber").getAsInt());
        Result doc = call(null, "GET", "/documentation", null);
        // /documentation answers with a 303 to tfUrl's API documentation viewer, passing the
        // swagger.json that Gerrit serves under plugins/repository-browser; that file's basePath
        // equals the path part of api.
        assertEquals(303, doc.code);
        String swagger = gerrit.getHttpUrl() + "plugins/repository-browser/Documentation/swagger/swagger.json";
        assertEquals(tfUrl + "/apidoc/swagger?url=" + swagger, doc.location);
        Result json = Hosts.http("GET", swagger, null, null, null);
        assertEquals(200, json.code);
        assertEquals("/git/api", parse(json.out).getAsJsonObject().get("basePath").getAsString());
        assertTrue(parse(json.out).getAsJsonObject().getAsJsonObject("paths").has("/2/repos/{repo_key}/branches"));
    }

    @Test
    public void repositoryIsBrowsed() throws Exception {
        // Four branches: master, develop, feature and review.
        JsonArray branches = admin("GET", "/2/repos/demo/branches?default_branch=master", null).getAsJsonArray("branches");
        assertEquals(branches.toString(), 4, branches.size());
        for (JsonElement b : branches) {
            JsonObject branch = b.getAsJsonObject();
            if ("feature".equals(branch.get("name").getAsString())) {
                // feature holds "Feature work", which master lacks, and lacks "Develop change" and
                // "Merge develop", which master holds: ahead 1, behind 2.
                assertEquals(1, branch.getAsJsonObject("divergence").get("ahead").getAsInt());
                assertEquals(2, branch.getAsJsonObject("divergence").get("behind").getAsInt());
            }
        }
        // v1 and v2, the two tags pushed by makeDemo.
        assertEquals(2, admin("GET", "/2/repos/demo/tags", null).getAsJsonArray("tags").size());
        assertEquals("v2", admin("GET", "/2/repos/demo/tag-by-sha/" + tagV2, null).get("tag").getAsString());
        assertEquals(master, admin("GET", "/2/repos/demo/refs/heads/master", null).getAsJsonObject("object")
                .get("sha").getAsString());
        // At least the four branches and two tags; other refs such as BACKUP may add to the count.
        assertTrue(admin("GET", "/2/repos/demo/refs", null).getAsJsonArray("refs").size() >= 6);
        assertEquals(master, admin("GET", "/2/repos/demo/commits-by-refspec/master", null).get("sha").getAsString());
        JsonObject commit = admin("GET", "/2/repos/demo/commits/" + master, null);
        assertEquals(2, commit.getAsJsonArray("parents").size());
        assertTrue(admin("GET", "/2/repos/demo/commits?ref=master&limit=2", null).getAsJsonArray("commits").size() == 2);
        assertNotNull(admin("GET", "/2/repos/demo/commit-notes/" + master, null));
        JsonObject file = admin("GET", "/2/repos/demo/contents/src/a.txt?refspec=master", null).getAsJsonObject("path");
        // master's src/a.txt holds develop's version through the merge; its 18 bytes are the three
        // words of 5 letters plus three newlines, checked again through the blob.
        assertEquals("hello\nthere\nworld\n", file.get("content").getAsString());
        assertEquals("UTF-8", file.get("encoding").getAsString());
        // The root of master holds README.md and the directory src: two entries, as in the tree of
        // the merge commit.
        assertEquals(2, admin("GET", "/2/repos/demo/contents?refspec=master", null).getAsJsonArray("paths").size());
        String blob = file.get("sha").getAsString();
        assertEquals(18, admin("GET", "/2/repos/demo/blobs/" + blob, null).get("size").getAsInt());
        String tree = commit.getAsJsonObject("tree").get("sha").getAsString();
        assertEquals(2, admin("GET", "/2/repos/demo/trees/" + tree, null).getAsJsonArray("tree").size());
        assertEquals("hello\nthere\nworld\n", call("admin", "GET", "/2/repos/demo/raw/src/a.txt?refspec=master", null).out);
        assertEquals(200, call("admin", "GET", "/2/repos/demo/download/src/a.txt?refspec=master", null).code);
        // One blame entry per line of the three-line file.
        assertEquals(3, admin("GET", "/2/repos/demo/contents/blame/src/a.txt?refspec=master", null)
                .getAsJsonArray("lines").size());
        assertTrue(admin("GET", "/2/repos/demo/contents/diff/src/a.txt?refspec=master", null).toString()
                .contains("\"kind\":\"udiff-add\""));
        // Compared with master, feature has only its own commit, and the only file it changes is
        // src/c.txt.
        assertEquals(1, admin("GET", "/2/repos/demo/branches/compare/feature?base_branch=master", null)
                .getAsJsonArray("commits").size());
        assertEquals("src/c.txt", admin("GET", "/2/repos/demo/branches/compare-files/feature?base_branch=master",
                null).getAsJsonArray("files").get(0).getAsJsonObject().get("filename").getAsString());
        // In compareHeads mode each file's diff link compares against master's head.
        assertTrue(admin("GET", "/2/repos/demo/branches/compare-files/feature?base_branch=master&mode=compareHeads",
                null).getAsJsonArray("files").get(0).getAsJsonObject().getAsJsonObject("_links")
                .getAsJsonObject("diff").get("href").getAsString().endsWith("&refspec_2=refs/heads/master"));
        // Every commit was made through Hosts.git with the same name and email, so there is a
        // single contributor.
        assertEquals(1, admin("GET", "/2/repos/demo/contributors", null).getAsJsonArray("contributors").size());

        // A branch created from develop is then deleted, after which asking for it gives 404
        // BranchNotFound.
        assertEquals("refs/heads/topic", admin("POST", "/2/repos/demo/branches/topic", "{\"revision\":\"develop\"}")
                .get("ref").getAsString());
        admin("DELETE", "/2/repos/demo/branches/topic", null);
        assertError(call("admin", "GET", "/2/repos/demo/branches/topic", null), 404, "BranchNotFound");
    }

    @Test
    public void changesAndPullRequests() throws Exception {
        String c = "/2/changes/" + change;
        // Only the change from makeDemo is open in "demo" at this point.
        assertEquals(1, admin("GET", "/2/changes/?gerrit_project=demo&status=open", null).getAsJsonArray("changes")
                .size());
        JsonObject full = admin("GET", c + "/?mode=full", null);
        assertEquals("A change for review", full.get("subject").getAsString());
        assertEquals("src/b.txt", full.getAsJsonArray("files").get(0).getAsJsonObject().get("filename").getAsString());

        // A draft is posted, edited and deleted; only the published comment from makeDemo remains,
        // so the count is 1.
        JsonObject posted = admin("POST", c + "/line_comments?draft=true",
                "{\"lineComments\":[{\"filename\":\"src/b.txt\",\"lineNumber\":1,\"message\":\"draft\",\"side\":\"new\"}]}");
        String id = posted.getAsJsonArray("lineComments").get(0).getAsJsonObject().get("id").getAsString();
        assertEquals("edited", admin("PUT", c + "/line_comments", "{\"id\":\"" + id + "\",\"filename\":\"src/b.txt\","
                + "\"lineNumber\":1,\"message\":\"edited\",\"side\":\"new\"}").get("message").getAsString());
        admin("DELETE", c + "/line_comments/" + id + "/src/b.txt", null);
        assertEquals(1, admin("GET", c + "/line_comments", null).getAsJsonArray("lineComments").size());

        assertTrue(admin("GET", c + "/reviewers/suggest?query=vie", null).toString().contains("viewer"));
        admin("POST", c + "/reviewers", "{\"reviewer\":\"viewer\"}");
        assertTrue(admin("GET", c + "/reviewers", null).toString().contains("viewer"));
        admin("DELETE", c + "/reviewers/viewer", null);
        admin("PUT", c + "/topic", "{\"topic\":\"t1\"}");
        admin("POST", c + "/comments", "{\"message\":\"a comment\"}");
        // The new message keeps the change's own Change-Id footer; only the subject changes.
        assertEquals("Reworded", admin("POST", c + "/edit:message",
                "{\"message\":\"Reworded\\n\\nChange-Id: " + full.get("changeId").getAsString() + "\\n\"}")
                .get("subject").getAsString());
        assertEquals("ABANDONED", admin("POST", c + "/abandon", "{\"message\":\"no\"}").get("status").getAsString());
        assertEquals("NEW", admin("POST", c + "/restore", "{\"message\":\"yes\"}").get("status").getAsString());
        // A Code-Review +2 makes the vote total 2 before the merge is asked for.
        admin("POST", c + "/votes", "{\"message\":\"ok\",\"votes\":[{\"category\":\"Code-Review\",\"value\":2}]}");
        assertEquals(2, admin("GET", c + "/votes", null).getAsJsonArray("voteTotals").get(0).getAsJsonObject()
                .get("value").getAsInt());
        assertEquals("MERGED", admin("POST", c + "/merge/", "{}").get("status").getAsString());
        JsonObject revert = admin("POST", c + "/revert", "{\"message\":\"Revert\"}");
        assertTrue(revert.get("open").getAsBoolean());
        // the revert sits on the tip of its branch already
        assertError(call("admin", "POST", "/2/changes/" + revert.get("number").getAsInt() + "/rebase", "{}"), 400,
                "ChangeNotRebased");

        // A change created from sourceBranch and targetBranch is marked as a pull request and
        // reports its source as a full ref name.
        JsonObject pull = admin("POST", "/2/changes/", "{\"project\":\"demo\",\"sourceBranch\":\"feature\","
                + "\"targetBranch\":\"review\",\"subject\":\"Pull feature\"}");
        assertTrue(pull.get("pullRequest").getAsBoolean());
        assertEquals("refs/heads/feature", pull.get("sourceBranch").getAsString());
        assertTrue(admin("GET", "/2/changes/?pull_requests_only=1", null).toString().contains("Pull feature"));
    }

    @Test
    public void branchesListTheirPullRequestsAndChangesAreOpenByDefault() throws Exception {
        // Creates a pull request from feature into master and abandons it at once.
        String pull = "/2/changes/" + admin("POST", "/2/changes/", "{\"project\":\"demo\",\"sourceBranch\":"
                + "\"feature\",\"targetBranch\":\"master\",\"subject\":\"Closed pull\"}").get("number");
        admin("POST", pull + "/abandon", "{\"message\":\"no\"}");
        // closed, it stays the pull request of its source branch while that branch has not moved
        for (JsonElement b : admin("GET", "/2/repos/demo/branches/?include_pull_requests=true", null)
                .getAsJsonArray("branches")) {
            // Exactly the branch feature, and no other, must list the closed pull request.
            assertEquals(b.toString(), "feature".equals(b.getAsJsonObject().get("name").getAsString()),
                    b.toString().contains("Closed pull"));
        }
        // Without a status the changes list holds only open changes, so the abandoned pull request
        // is absent.
        assertFalse(admin("GET", "/2/changes/?gerrit_project=demo", null).toString().contains("Closed pull"));
    }

    @Test
    public void projectConfiguration() throws Exception {
        // submitType, access and labels come back for the project; allRefsAreVisible is true for
        // the admin.
        assertTrue(admin("GET", "/2/projects/demo/", null).has("submitType"));
        assertTrue(admin("GET", "/2/projects/demo/access", null).get("allRefsAreVisible").getAsBoolean());
        assertTrue(admin("GET", "/2/projects/demo/labels", null).getAsJsonObject("labels").has("Code-Review"));
        // The submit type is set through the path and must read back the same.
        assertEquals("REBASE_IF_NECESSARY", admin("POST", "/2/projects/demo/submitType/REBASE_IF_NECESSARY", "{}")
                .get("name").getAsString());
        assertEquals("REBASE_IF_NECESSARY", admin("GET", "/2/projects/demo/submitType", null).get("name").getAsString());
        // The copy_max_score policy of Code-Review is switched on and read back; an unknown policy
        // name gives 400 InvalidLabelPolicy.
        String policy = "/2/projects/demo/labels/scoresCopyPolicies/copy_max_score?label=Code-Review";
        assertTrue(admin("POST", policy, "{\"enabled\":true}").get("enabled").getAsBoolean());
        assertTrue(admin("GET", policy, null).get("enabled").getAsBoolean());
        assertError(call("admin", "GET", "/2/projects/demo/labels/scoresCopyPolicies/bogus", null), 400,
                "InvalidLabelPolicy");
    }

    @Test
    public void teamForgeDataRulesQualityGateAndRewrites() throws Exception {
        // TeamForge repository parameters are stored as name to list of values and read back.
        admin("POST", "/2/repos/demo/params", "{\"RepoCategory\":[\"mandatory_review\"]}");
        assertEquals("mandatory_review", admin("GET", "/2/repos/demo/params", null).getAsJsonArray("RepoCategory")
                .get(0).getAsString());

        String rule = "submit_rule(submit(CR)) :- gerrit:max_with_block(-2, 2, 'Code-Review', CR).";
        // A hand-written rule is sent with Content-Type application/xml; the 204 reply has no body
        // and the rule reads back unchanged. While it is in place, the quality gate lookup gives
        // 404 AccessConfigError.
        Result set = Hosts.http("POST", api + "/2/repos/demo/rules.pl",
                "Bearer " + token("admin", "admin-secret", "gerrit"), "application/xml", rule);
        assertEquals(set.out, 204, set.code);
        assertEquals(rule, call("admin", "GET", "/2/repos/demo/rules.pl", null).out.trim());
        assertError(call("admin", "GET", "/2/repos/demo/qualityGate", null), 404, "AccessConfigError");
        admin("DELETE", "/2/repos/demo/rules.pl", null);

        assertTrue(call("admin", "GET", "/2/qualityGates", null).out.contains(GATE));
        // Selecting GATE by name makes it the project's gate and writes a rules.pl that starts
        // with a cn:workflow call; an unknown gate name gives 404 AccessConfigError.
        admin("POST", "/2/repos/demo/qualityGate", "{\"name\":\"" + GATE + "\"}");
        assertEquals(GATE, admin("GET", "/2/repos/demo/qualityGate", null).get("name").getAsString());
        assertTrue(call("admin", "GET", "/2/repos/demo/rules.pl", null).out.startsWith("submit_rule(Z):-cn:workflow('"));
        assertError(call("admin", "POST", "/2/repos/demo/qualityGate", "{\"name\":\"none\"}"), 404, "AccessConfigError");
        admin("DELETE", "/2/repos/demo/qualityGate", null);

        String backup = BACKUP;
        // BACKUP must be the first rewrite, of type "delete"; a branch outside the backup
        // namespaces cannot be deleted through this endpoint, and after BACKUP is deleted none is
        // left.
        JsonObject rewrites = admin("GET", "/2/repos/demo/rewrites/", null);
        assertEquals(backup, rewrites.getAsJsonArray("rewrites").get(0).getAsJsonObject().get("reference").getAsString());
        assertEquals("delete", rewrites.getAsJsonArray("rewrites").get(0).getAsJsonObject().get("type").getAsString());
        assertError(call("admin", "DELETE", "/2/repos/demo/rewrites/refs/heads/master", null), 400, "InvalidRewriteRef");
        admin("DELETE", "/2/repos/demo/rewrites/" + backup, null);
        assertEquals(0, admin("GET", "/2/repos/demo/rewrites/", null).getAsJsonArray("rewrites").size());
    }

    @Test
    public void unknownNamesAndKeptSettings() throws Exception {
        // the integration user on an unknown repository, also where the endpoint speaks XML
        assertError(call("admin", "GET", "/2/repos/nosuch/rules.pl", null), 404, "RepositoryNotFound");
        assertError(call("admin", "POST", "/2/repos/nosuch/params", "{\"k\":[\"a\"]}"), 404, "RepositoryNotFound");
        assertError(call("admin", "DELETE", "/2/repos/nosuch/qualityGate", null), 404, "RepositoryNotFound");
        assertError(call("admin", "POST", "/2/changes/" + change + "/reviewers", "{\"reviewer\":\"nobody\"}"), 400,
                "InvalidReviewer");
        // Setting the submit type to the value it already has must not lose the description set
        // just before through Gerrit's own REST API.
        Hosts.gerritRest(gerrit, "PUT", "projects/demo/description", "{\"description\":\"Demo project\"}");
        String type = admin("GET", "/2/projects/demo/submitType", null).get("name").getAsString();
        admin("POST", "/2/projects/demo/submitType/" + type, "{}");
        assertTrue(Hosts.gerritRest(gerrit, "GET", "projects/demo", null).out.contains("Demo project"));
        // Every change in a pull_requests_only listing must be flagged as a pull request; an empty
        // listing passes too.
        for (JsonElement c : admin("GET", "/2/changes/?gerrit_project=demo&pull_requests_only=1", null)
                .getAsJsonArray("changes")) {
            assertTrue(c.toString(), c.getAsJsonObject().get("pullRequest").getAsBoolean());
        }
    }

    @Test
    public void errorsCarryTheErrorShape() throws Exception {
        // Unknown repository, branch and change give 404 with their own codes, and a limit that is
        // not a number gives 400 InvalidLimit.
        assertError(call("admin", "GET", "/2/repos/nope/branches", null), 404, "RepositoryNotFound");
        assertError(call("admin", "GET", "/2/repos/demo/branches/nope", null), 404, "BranchNotFound");
        assertError(call("admin", "GET", "/2/changes/99999/", null), 404, "ChangeNotFound");
        assertError(call("admin", "GET", "/2/repos/demo/commits?limit=abc", null), 400, "InvalidLimit");
        // An anonymous caller is refused demo's tags with 403 forbidden, as it is refused the
        // branches.
        assertError(call(null, "GET", "/2/repos/demo/tags", null), 403, "forbidden");
        // An unknown path also gives the error shape, with code "notfound".
        assertError(call("admin", "GET", "/2/nowhere", null), 404, "notfound");
    }
}
