package com.galroto.gerrit.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galroto.ee.SourceForgeSite;
import com.galroto.ee.webclient.SoapClient;
import com.galroto.gerrit.host.GerritHost;
import com.galroto.gerrit.workflow.editors.WorkflowSubmitRulesEditorPage;
import com.galroto.gerrit.workflow.model.GerritWorkflow;
import com.galroto.gerrit.workflow.model.SubmitRule;
import com.galroto.gerrit.workflow.model.VotingCondition;
import com.galroto.gerrit.workflow.rest.GerritRestClient;
import com.galroto.gerrit.workflow.rule.RuleResult;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.eclipse.mylyn.internal.gerrit.core.client.GerritChange;
import org.eclipse.mylyn.internal.gerrit.core.client.GerritClient;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.teamforge.StandIn;
import standin.teamforge.State;

/**
 * The jobs that need the Gerrit host with the review-rules plug-in (gerrit-workflow-backend) and
 * the TeamForge stand-in: the schema probe, deploying rules.pl to a project's refs/meta/config
 * and Gerrit deciding submit by them, the rule tester on the same change, and a rule copied from a
 * change.
 */
public class ReviewRulesOnGerritIT {

	/** Allow a numbered fix once a registered user gave Code-Review +2. */
	static final String RULES = "<cn:GerritWorkflow " + WorkflowXmlHelperTest.NS + " name=\"Numbered fixes\""
			+ " enableCodeReview=\"true\" enableVerification=\"false\" version=\"1\">"
			+ "<cn:SubmitRule displayName=\"Registered-+2-Allows-Numbered-Fix\" actionIfSatisfied=\"allow\">"
			+ "<cn:CommitDetailFilter commitMessagePattern=\"^Fix \\d+.*\"/>"
			+ "<cn:VotingCondition votingCategory=\"Code-Review\" value=\"2\">"
			+ "<cn:VoteVoterFilter><cn:VoterGroup>global:Registered-Users</cn:VoterGroup></cn:VoteVoterFilter>"
			+ "</cn:VotingCondition></cn:SubmitRule></cn:GerritWorkflow>";

	/**
	 * One folder tree for the whole class; upload takes a new subfolder from it for every clone.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Shared by all tests and stopped in stop; null until start has got that far.
	 */
	static GerritHost gerrit;

	static StandIn teamForge;

	static String url;

	@BeforeClass
	public static void start() throws Exception {
		gerrit = GerritHost.builder(Paths.get("target/gerrit-site-rules")).fresh()
				.plugin(Paths.get(System.getProperty("workflow.plugin.jar"))).sshPort(-1).start();
		// Paths are appended to this directly, so it has to end with a slash.
		url = gerrit.getHttpUrl();
		teamForge = new StandIn(State.load(Paths.get(System.getProperty("teamforge.data"))));
		teamForge.start(0);
		// Creating the project with an empty commit gives it a master branch that upload can clone
		// and push on top of.
		rest("PUT", "projects/rules", "{\"create_empty_commit\":true,\"owners\":[\"Administrators\"]}");
		// the editor commits with the machine's Git identity
		String admins = JsonParser.parseString(rest("GET", "groups/Administrators", null)).getAsJsonObject().get("id")
				.getAsString();
		// The access API keys rules by group id, so the Administrators group is looked up first;
		// the same rule body serves both permissions.
		String forge = "{\"rules\":{\"" + admins + "\":{\"action\":\"ALLOW\"}}}";
		rest("POST", "projects/rules/access",
				"{\"add\":{\"refs/*\":{\"permissions\":{\"forgeAuthor\":" + forge + ",\"forgeCommitter\":" + forge + "}}}}");
	}

	@AfterClass
	public static void stop() {
		// Each is guarded against null so that a failure part-way through start does not add a
		// second error here.
		if (teamForge != null) {
			teamForge.stop();
		}
		if (gerrit != null) {
			gerrit.stop();
		}
	}

	static String rest(String method, String path, String json) throws Exception {
		// The a/ prefix is Gerrit's authenticated REST path, answered using the admin
		// Authorization header set below.
		HttpURLConnection connection = (HttpURLConnection) new URL(url + "a/" + path).openConnection();
		connection.setRequestMethod(method);
		connection.setRequestProperty("Authorization", GerritHost.adminAuthorization());
		// A body is sent only when JSON is given; GET calls pass null.
		if (json != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(json.getBytes(StandardCharsets.UTF_8));
			}
		}
		int status = connection.getResponseCode();
		// Below 400 the body comes from the input stream, otherwise from the error stream so it
		// can be shown; any status of 300 or more then fails the test with method, path, status
		// and body.
		try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			in.transferTo(body);
			String text = body.toString(StandardCharsets.UTF_8);
			assertTrue(method + " " + path + ": " + status + " " + text, status < 300);
			// Gerrit prefixes JSON replies with )]}' and a newline; dropping five characters
			// leaves plain JSON, and other replies pass through as they are.
			return text.startsWith(")]}'") ? text.substring(5) : text;
		}
	}

	/** Pushes a commit with the message for review and returns its change number. */
	static int upload(String message) throws Exception {
		// A new directory per call, so several uploads in one class never share a clone.
		File work = folder.newFolder();
		UsernamePasswordCredentialsProvider credentials = new UsernamePasswordCredentialsProvider(GerritHost.ADMIN,
				GerritHost.ADMIN_PASSWORD);
		try (Git git = Git.cloneRepository().setURI(url + "a/rules").setDirectory(work)
				.setCredentialsProvider(credentials).call()) {
			WorkflowXmlHelper.writeToFile(message, new File(work, "file.txt"));
			git.add().addFilepattern("file.txt").call();
			// The Change-Id footer is needed for a push to refs/for/ to open a change; the commit
			// id returned here is used to find that change.
			String commit = git.commit().setMessage(message).setInsertChangeId(true).setAuthor("Administrator", GerritHost.ADMIN_EMAIL)
					.setCommitter("Administrator", GerritHost.ADMIN_EMAIL).call().getName();
			// Every ref update must come back OK; otherwise the update's message becomes the
			// failure text.
			git.push().setCredentialsProvider(credentials).setRefSpecs(new RefSpec("HEAD:refs/for/master")).call()
					.forEach(r -> r.getRemoteUpdates().forEach(u -> assertEquals(u.getMessage(), "OK", u.getStatus().name())));
			// The commit id finds the new change, and the first result's _number is returned as
			// the change number.
			JsonArray changes = JsonParser.parseString(rest("GET", "changes/?q=commit:" + commit, null)).getAsJsonArray();
			return changes.get(0).getAsJsonObject().get("_number").getAsInt();
		}
	}

	static boolean submittable(int change) throws Exception {
		// The SUBMITTABLE option makes Gerrit evaluate the project's submit rules, here the
		// deployed rules.pl, and add the submittable flag read below.
		String json = rest("GET", "changes/?q=change:" + change + "&o=SUBMITTABLE", null);
		return JsonParser.parseString(json).getAsJsonArray().get(0).getAsJsonObject().get("submittable").getAsBoolean();
	}

	static GerritChange change(int change) throws Exception {
		// A new Mylyn client on every call, so each test sees the change's current votes.
		return new GerritClient(url, GerritHost.ADMIN, GerritHost.ADMIN_PASSWORD).getChange(Integer.toString(change),
				new NullProgressMonitor());
	}

	static SoapClient soapClient() {
		return SoapClient.getSoapClient(new SourceForgeSite("site", teamForge.url(), "admin", "secret", 30, null));
	}

	static List<RuleResult> test(GerritWorkflow workflow, int change) throws Exception {
		// Evaluates the workflow locally against the loaded change, with TeamForge project
		// proj2001 and a REST client for Gerrit; callers look only at the first result.
		RuleTester tester = new RuleTester(workflow, change(change), soapClient(), "proj2001",
				GerritRestClient.getClient(null, url, GerritHost.ADMIN, GerritHost.ADMIN_PASSWORD));
		return tester.getRuleResults();
	}

	@Test
	public void schemaVersionIsProbedFromThePlugin() throws Exception {
		// The plug-in's schema is probed over REST and printed through Version's dotted form.
		assertEquals("1.0.1", GerritRestClient.getClient(null, url, GerritHost.ADMIN, GerritHost.ADMIN_PASSWORD)
				.getSchemaVersion().toString());
		// A base URL with no plug-in behind it gives null instead of an exception.
		assertNull(new GerritRestClient(null, url + "none/", GerritHost.ADMIN, GerritHost.ADMIN_PASSWORD)
				.getSchemaVersion());
	}

	@Test
	public void deployedRulesDecideSubmitAndTheTesterAgrees() throws Exception {
		// Deployed by the same GitUtilities call the file tests use, here over Gerrit's
		// authenticated HTTP path to the project.
		GerritWorkflow workflow = WorkflowXmlHelper.getWorkflow(RULES, false);
		workflow.setRepositoryFileName(GitUtilities.RULES);
		workflow.setOriginalRepositoryFileName(GitUtilities.RULES);
		assertTrue(GitUtilities.writeConfigFile(url + "a/rules", "Review rules", workflow, GerritHost.ADMIN,
				GerritHost.ADMIN_PASSWORD));

		int fix = upload("Fix 42 in the parser");
		int tidy = upload("Tidy up");
		// With no vote yet the rule cannot allow, so Gerrit refuses submit and the tester reports
		// the rule as IGNORED_CANDIDATE.
		assertFalse(submittable(fix));
		assertEquals(RuleResult.Action.IGNORED_CANDIDATE, test(workflow, fix).get(0).getAction());

		// Both changes get Code-Review +2 from admin, a registered user, but only "Fix 42 in the
		// parser" matches ^Fix \d+.*, so only that change becomes submittable.
		rest("POST", "changes/" + fix + "/revisions/current/review", "{\"labels\":{\"Code-Review\":2}}");
		rest("POST", "changes/" + tidy + "/revisions/current/review", "{\"labels\":{\"Code-Review\":2}}");
		assertTrue(submittable(fix));
		assertFalse(submittable(tidy));

		// The tester agrees with Gerrit: the matching change is allowed under the rule's
		// displayName, while the other cannot be allowed at all.
		List<RuleResult> results = test(workflow, fix);
		assertEquals(RuleResult.Action.ALLOW, results.get(0).getAction());
		assertEquals("Registered-+2-Allows-Numbered-Fix", results.get(0).getLabel());
		assertEquals(RuleResult.Action.IMPOSSIBLE, test(workflow, tidy).get(0).getAction());
	}

	@Test
	public void ruleCopiedFromAChangeMatchesThatChange() throws Exception {
		// Both messages start with Fix and a number; only the first change gets the +2 that the
		// copied rule is built from.
		int change = upload("Fix 7 for the copied rule");
		int other = upload("Fix 8 elsewhere");
		rest("POST", "changes/" + change + "/revisions/current/review", "{\"labels\":{\"Code-Review\":2}}");
		SubmitRule rule = new SubmitRule();
		rule.setDisplayName("Copied");
		rule.setActionIfSatisfied(SubmitRule.ACTION_ALLOW);
		// setFilters fills the rule's filters and voting conditions from that change, with all
		// four boolean switches on.
		WorkflowSubmitRulesEditorPage.setFilters(rule, change(change), soapClient(), "proj2001", true, true, true, true);

		// Each filter reflects the change: its branch, admin as owner, author and current user, a
		// message pattern from its text, and one file with one inserted line.
		assertEquals("refs/heads/master", rule.getChangeDetailFilter().getBranchPattern());
		assertEquals("[admin]", rule.getChangeDetailFilter().getChangeOwners().toString());
		assertEquals("[admin]", rule.getCommitDetailFilter().getAuthors().toString());
		assertTrue(rule.getCommitDetailFilter().getCommitMessagePattern().startsWith("Fix 7 for the copied rule"));
		assertEquals(1, rule.getCommitStatsFilter().getMinFilesModified());
		assertEquals(1, rule.getCommitStatsFilter().getMaxLinesInserted());
		assertEquals("[admin]", rule.getUserFilter().getCurrentUsers().toString());
		// The first condition copies admin's +2; the second is a tally of at most one vote,
		// summing to at least 2, over values from 2 up.
		VotingCondition vote = rule.getVotingConditions().get(0);
		assertEquals(2, vote.getValue());
		assertEquals("[admin]", vote.getVoteVoterFilter().getVoters().toString());
		VotingCondition tally = rule.getVotingConditions().get(1);
		assertEquals(1, tally.getVoteCountingFilter().getMaxCount());
		assertEquals(2, tally.getVoteSummingFilter().getMinSum());
		assertEquals(2, tally.getVoteRangeFilter().getLowerRange());

		// A workflow holding only the copied rule allows its source change and cannot allow the
		// other, which lacks the vote and has a different message.
		GerritWorkflow workflow = new GerritWorkflow();
		workflow.setName("Copied");
		workflow.addSubmitRule(rule);
		assertEquals(RuleResult.Action.ALLOW, test(workflow, change).get(0).getAction());
		assertEquals(RuleResult.Action.IMPOSSIBLE, test(workflow, other).get(0).getAction());
	}

	@Test
	public void testerCountsTheVotesOfATeamForgeRole() throws Exception {
		int change = upload("Fix 9 by the release manager");
		rest("POST", "changes/" + change + "/revisions/current/review", "{\"labels\":{\"Code-Review\":2}}");
		assertEquals(RuleResult.Action.ALLOW, test(WorkflowXmlHelper.getWorkflow(
				RULES.replace("global:Registered-Users", "teamforge:proj2001:role2002"), false), change).get(0).getAction());
		assertFalse(RuleResult.Action.ALLOW == test(WorkflowXmlHelper.getWorkflow(
				RULES.replace("global:Registered-Users", "teamforge:proj2001:role2003"), false), change).get(0).getAction());
	}
}
