/*
 * Starts a fresh Gerrit site with the plug-in jar installed and checks two things over HTTP.
 * First, that the plug-in shows in the plugin list and serves both schema versions. Second, that a
 * project whose rules.pl calls cn:workflow gets the expected submit records. The static gerrit
 * host is started once in startGerrit, shared by every helper through json, and stopped in
 * stopGerrit. submitRecordsFollowTheWorkflow needs a fixed order: create the project, clone it,
 * fetch refs/meta/config, branch from it, push rules, create a change, then alternate votes and
 * submit-rule checks.
 */
package com.galroto.gerrit.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galroto.gerrit.host.GerritHost;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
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
import java.util.Map;
import java.util.TreeSet;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The packaged plug-in inside a real Gerrit 2.14: it loads, serves its schemas, and a project's rules.pl that
 * calls cn:workflow/2 gives the submit records the workflow says.
 */
public class WorkflowPredicateIT {
  /**
   * Used three ways: as the key looked up in the plugin list, in the static schema URL, and in the
   * default jar path target/gerrit-workflow-backend.jar.
   */
  private static final String PLUGIN = "gerrit-workflow-backend";
  /**
   * Workflow with two rules: Code-Review +2 allows submit and Code-Review -2 blocks it. It is
   * written only with double quotes because pushRules embeds it in a single-quoted Prolog atom.
   */
  private static final String RULES = "<cn:GerritWorkflow xmlns:cn=\"http://www.collab.net/gerritworkflow\""
      + " name=\"w\" version=\"1\" enableCodeReview=\"true\" enableVerification=\"false\">"
      + "<cn:SubmitRule displayName=\"Code-Review-2-Allows\" actionIfSatisfied=\"allow\">"
      + "<cn:VotingCondition votingCategory=\"Code-Review\" value=\"2\"/></cn:SubmitRule>"
      + "<cn:SubmitRule displayName=\"Minus-2-Blocks\" actionIfSatisfied=\"block\">"
      + "<cn:VotingCondition votingCategory=\"Code-Review\" value=\"-2\"/></cn:SubmitRule></cn:GerritWorkflow>";

  private static GerritHost gerrit;

  @BeforeClass
  public static void startGerrit() throws Exception {
    // The plugin.jar system property, when set, replaces the default jar path.
    gerrit = GerritHost.builder(Paths.get("target/it-site")).fresh().sshPort(-1)
        .plugin(Paths.get(System.getProperty("plugin.jar", "target/" + PLUGIN + ".jar"))).start();
  }

  @AfterClass
  public static void stopGerrit() {
    // JUnit 4 still runs this method when startGerrit throws, and then gerrit was never assigned.
    if (gerrit != null) {
      gerrit.stop();
    }
  }

  @Test
  public void pluginIsLoadedAndServesBothSchemas() throws Exception {
    assertTrue(json("GET", "a/plugins/", null).getAsJsonObject().has(PLUGIN));
    // The version string doubles as the assertion message, so a failure names which schema did not
    // answer 200.
    for (String version : new String[] {"1.0.1", "1.0.0"}) {
      HttpURLConnection c = (HttpURLConnection) new URL(
          gerrit.getHttpUrl() + "plugins/" + PLUGIN + "/static/GerritWorkflow-" + version + ".xsd").openConnection();
      assertEquals(version, 200, c.getResponseCode());
    }
  }

  @Test
  public void submitRecordsFollowTheWorkflow() throws Exception {
    // The empty commit gives the project a master branch, which the clone and the change created
    // below both need.
    json("PUT", "a/projects/workflow", "{\"create_empty_commit\":true,\"owners\":[\"Administrators\"]}");
    Git git = Git.cloneRepository().setURI(gerrit.getHttpUrl() + "a/workflow").setCredentialsProvider(admin())
        .setDirectory(Files.createTempDirectory(Paths.get("target"), "workflow").toFile()).call();
    // A clone does not bring refs/meta/config, so it is fetched explicitly into a remote-tracking
    // ref.
    git.fetch().setCredentialsProvider(admin())
        .setRefSpecs(new RefSpec("refs/meta/config:refs/remotes/origin/meta/config")).call();
    // The local config branch starts at the project config, so commits from pushRules stack on it
    // and HEAD:refs/meta/config can be pushed.
    git.checkout().setCreateBranch(true).setName("config").setStartPoint("origin/meta/config").call();
    pushRules(git, RULES);
    String change = json("POST", "a/changes/",
        "{\"project\":\"workflow\",\"branch\":\"master\",\"subject\":\"One change\"}").getAsJsonObject()
        .get("id").getAsString();

    // With no votes, the allow rule is still needed and Code-Review may be voted on.
    assertEquals("NOT_READY need=[Code-Review-2-Allows] may=[Code-Review]", submitRecord(change));
    vote(change, 2);
    assertEquals("OK ok=[-Submittable-] may=[Code-Review]", submitRecord(change));
    // The admin's -2 replaces the earlier +2, so the block rule's display name shows under reject.
    vote(change, -2);
    assertEquals("NOT_READY reject=[Minus-2-Blocks] may=[Code-Review]", submitRecord(change));

    // With the name attribute removed, the rules give one impossible record instead of evaluating
    // votes.
    pushRules(git, RULES.replace(" name=\"w\"", ""));
    assertEquals("NOT_READY impossible=[Valid-Rules-Xml-To-Submit]", submitRecord(change));
  }

  private static void pushRules(Git git, String workflow) throws Exception {
    Path rules = git.getRepository().getWorkTree().toPath().resolve("rules.pl");
    // The workflow text becomes the first argument of cn:workflow and Z receives the submit
    // record, so the text must not contain a single quote.
    Files.write(rules, ("submit_rule(Z):-cn:workflow('" + workflow + "', Z).\n").getBytes(StandardCharsets.UTF_8));
    git.add().addFilepattern("rules.pl").call();
    // Author and committer are given explicitly rather than taken from the machine's git
    // configuration.
    PersonIdent me = new PersonIdent("Administrator", GerritHost.ADMIN_EMAIL);
    git.commit().setMessage("Workflow rules").setAuthor(me).setCommitter(me).call();
    // Each ref update must report OK. Gerrit's message is used as the assertion message so a
    // rejection shows its reason.
    git.push().setCredentialsProvider(admin()).setRefSpecs(new RefSpec("HEAD:refs/meta/config")).call()
        .forEach(r -> r.getRemoteUpdates().forEach(u -> assertEquals(u.getMessage(), "OK", u.getStatus().name())));
  }

  private static void vote(String change, int value) throws IOException {
    json("POST", "a/changes/" + change + "/revisions/current/review",
        "{\"labels\":{\"Code-Review\":" + value + "}}");
  }

  /** The one submit record of the project's rules, as "STATUS kind=[labels] ...". */
  private static String submitRecord(String change) throws IOException {
    // test.submit_rule evaluates the project's rules for the current revision and returns an
    // array, of which only the first record is read.
    JsonObject record = json("POST", "a/changes/" + change + "/revisions/current/test.submit_rule", "{}")
        .getAsJsonArray().get(0).getAsJsonObject();
    StringBuilder out = new StringBuilder(record.get("status").getAsString());
    // Kinds are appended in this fixed order and labels are sorted by TreeSet. For example, status
    // NOT_READY with a need object keyed Code-Review-2-Allows gives "NOT_READY
    // need=[Code-Review-2-Allows]".
    for (String kind : new String[] {"ok", "reject", "need", "may", "impossible"}) {
      if (record.has(kind)) {
        TreeSet<String> labels = new TreeSet<>();
        for (Map.Entry<String, JsonElement> label : record.getAsJsonObject(kind).entrySet()) {
          labels.add(label.getKey());
        }
        out.append(' ').append(kind).append('=').append(labels);
      }
    }
    // TreeSet prints "[a, b]"; removing the space after each comma gives "[a,b]", the form the
    // expected strings use.
    return out.toString().replace(", ", ",");
  }

  private static CredentialsProvider admin() {
    return new UsernamePasswordCredentialsProvider(GerritHost.ADMIN, GerritHost.ADMIN_PASSWORD);
  }

  /**
   * Every REST call is sent as the admin. A body, when given, is sent as JSON.
   */
  private static JsonElement json(String method, String path, String body) throws IOException {
    HttpURLConnection c = (HttpURLConnection) new URL(gerrit.getHttpUrl() + path).openConnection();
    c.setRequestMethod(method);
    c.setRequestProperty("Authorization", GerritHost.adminAuthorization());
    if (body != null) {
      c.setDoOutput(true);
      c.setRequestProperty("Content-Type", "application/json");
      try (OutputStream out = c.getOutputStream()) {
        out.write(body.getBytes(StandardCharsets.UTF_8));
      }
    }
    int code = c.getResponseCode();
    // For codes of 400 and above, HttpURLConnection's input stream throws, so the body is read
    // from the error stream instead.
    String text = read(code < 400 ? c.getInputStream() : c.getErrorStream());
    // Any code of 300 or above fails the test, with method, path, code and body in the message.
    assertTrue(method + " " + path + ": " + code + " " + text, code < 300);
    // Gerrit's JSON starts with )]}' against script inclusion
    return new JsonParser().parse(text.substring(text.indexOf('\n') + 1));
  }

  /**
   * Reads the stream to its end and decodes it as UTF-8.
   */
  private static String read(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    for (int n; (n = in.read(buf)) > 0; ) {
      out.write(buf, 0, n);
    }
    return new String(out.toByteArray(), StandardCharsets.UTF_8);
  }
}
