/*
 * Plain JUnit, without the OSGi host: the schema and the templates are read as classpath
 * resources. Models are never compared directly. Instead, write serializes each one through the
 * helper's own document builder, and two models count as equal when those strings match. FULL is
 * parsed without validation, written, and checked against the schema by validate. It is then
 * parsed and written again to show that one pass already gives stable output. The rules.pl test
 * uses the same strings and adds Prolog quoting on top of the XML.
 */
package com.galroto.gerrit.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galroto.gerrit.workflow.model.GerritWorkflow;
import com.galroto.gerrit.workflow.model.SubmitRule;
import com.galroto.gerrit.workflow.model.VotingCondition;

import java.io.File;
import java.io.StringReader;
import java.net.URL;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The review-rules XML as the editor reads and writes it: the model round trip against the
 * shipped schema, the unset filter bounds, the rules.pl wrapping, and the shipped templates.
 */
public class WorkflowXmlHelperTest {

	/**
	 * The prefix declaration that FULL puts on its root; every element in FULL uses the cn prefix.
	 */
	static final String NS = "xmlns:cn=\"http://www.collab.net/gerritworkflow\"";

	/** Every element and attribute the model knows, in the order the writer puts them. */
	static final String FULL = "<cn:GerritWorkflow " + NS + " name=\"All\" description=\"d\""
			+ " enableCodeReview=\"true\" enableVerification=\"false\" version=\"1\">"
			+ "<cn:SubmitRule displayName=\"R1\" actionIfSatisfied=\"allow\" actionIfNotSatisfied=\"block\">"
			+ "<cn:ChangeDetailFilter branchPattern=\"^refs/heads/(master|stable)\" changeTopicPattern=\"t\">"
			+ "<cn:ChangeOwner>alice</cn:ChangeOwner><cn:ChangeOwnerGroup>teamforge:group1</cn:ChangeOwnerGroup>"
			+ "</cn:ChangeDetailFilter>"
			+ "<cn:CommitDetailFilter commitMessagePattern=\"^.*it's \\d+.*\" commitDeltaFilePattern=\"^src/.*\">"
			+ "<cn:Committer>bob</cn:Committer><cn:CommitterGroup>global:Registered-Users</cn:CommitterGroup>"
			+ "<cn:Author>carol</cn:Author><cn:AuthorGroup>teamforge:proj1:role2</cn:AuthorGroup>"
			+ "</cn:CommitDetailFilter>"
			+ "<cn:CommitStatsFilter maxFilesModified=\"9\" minLinesInserted=\"0\"/>"
			+ "<cn:UserFilter ignoreAuthor=\"true\" ignoreNonAuthor=\"false\" ignoreCommitter=\"false\""
			+ " ignoreNonCommitter=\"true\" ignoreOwner=\"true\">"
			+ "<cn:CurrentUser>dave</cn:CurrentUser><cn:CurrentUserGroup>teamforge:proj_admin:proj1</cn:CurrentUserGroup>"
			+ "</cn:UserFilter>"
			+ "<cn:VotingCondition votingCategory=\"Code-Review\">"
			+ "<cn:VoteVoterFilter><cn:Voter>erin</cn:Voter><cn:VoterGroup>teamforge:group2</cn:VoterGroup></cn:VoteVoterFilter>"
			+ "<cn:VoteAuthorFilter ignoreAuthorVotes=\"true\" ignoreNonAuthorVotes=\"false\"/>"
			+ "<cn:VoteCountingFilter minCount=\"0\"/>"
			+ "<cn:VoteSummingFilter minSum=\"-2\" maxSum=\"4\"/>"
			+ "<cn:VoteRangeFilter upperRange=\"2\"/>"
			+ "<cn:VoteCommitterFilter ignoreCommitterVotes=\"false\" ignoreNonCommitterVotes=\"true\"/>"
			+ "<cn:VoteOwnerFilter ignoreOwnerVotes=\"true\" ignoreNonOwnerVotes=\"false\"/>"
			+ "</cn:VotingCondition>"
			+ "<cn:VotingCondition votingCategory=\"Verified\" value=\"-1\"/>"
			+ "</cn:SubmitRule></cn:GerritWorkflow>";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Every call passes the same xmlToString flag, so strings written from two models are
	 * comparable.
	 */
	static String write(GerritWorkflow workflow) throws Exception {
		return WorkflowXmlHelper.xmlToString(WorkflowXmlHelper.createWorkflowDocument(workflow), true);
	}

	static void validate(String xml) throws Exception {
		URL schema = WorkflowXmlHelperTest.class.getResource("/workflowTemplates/gerritworkflow.xsd");
		// With no error handler set, the validator throws a SAXParseException at the first schema
		// error and ignores warnings, so a failing check shows as an exception.
		SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(schema).newValidator()
				.validate(new StreamSource(new StringReader(xml)));
	}

	@Test
	public void modelRoundTripKeepsEveryFilterAndValidates() throws Exception {
		GerritWorkflow workflow = WorkflowXmlHelper.getWorkflow(FULL, false);
		String written = write(workflow);
		validate(written);
		// The rewrite is compared with the first output, not with FULL, so attribute order or
		// spacing may differ from FULL but must settle after one pass.
		assertEquals(written, write(WorkflowXmlHelper.getWorkflow(written, false)));

		SubmitRule rule = workflow.getSubmitRules().get(0);
		// The Java literal holds ^.*it's \d+.*, with a quote and a backslash, the same characters
		// as in FULL, so parsing changed neither.
		assertEquals("^.*it's \\d+.*", rule.getCommitDetailFilter().getCommitMessagePattern());
		assertEquals("[teamforge:proj_admin:proj1]", rule.getUserFilter().getCurrentUserGroups().toString());
		VotingCondition codeReview = rule.getVotingConditions().get(0);
		assertEquals(4, codeReview.getVoteSummingFilter().getMaxSum());
		assertEquals(-1, rule.getVotingConditions().get(1).getValue());
		// unset bounds stay unset: no attribute is written for them
		assertEquals(-1, codeReview.getVoteCountingFilter().getMaxCount());
		assertEquals(VotingCondition.VALUE_NONE, codeReview.getVoteRangeFilter().getLowerRange());
		assertEquals(VotingCondition.VALUE_NONE, codeReview.getValue());
		// Zero is a set bound and is written back; only the unset ones are left out.
		assertTrue(written.contains("minCount=\"0\""));
		assertFalse(written.contains("maxCount"));
		assertFalse(written.contains("lowerRange"));

		// a copy and a saved file keep doubled backslashes and backslash-quotes
		workflow.setName("a\\\\b\\'c");
		// The name is a\\b\'c: two backslashes, then a backslash before a quote, the characters
		// the rules.pl writer escapes; the clone and the file must keep them as they are.
		assertEquals(workflow.getName(), WorkflowXmlHelper.clone(workflow).getName());
		File file = folder.newFile("copy.xml");
		WorkflowXmlHelper.writeToFile(workflow, file, true);
		assertEquals(workflow.getName(), WorkflowXmlHelper.getWorkflow(file, false).getName());
	}

	@Test
	public void rulesPlWrapsEscapedXmlAndReadsBack() throws Exception {
		GerritWorkflow workflow = WorkflowXmlHelper.getWorkflow(FULL, false);
		File rulesPl = new File(folder.getRoot(), GitUtilities.RULES);
		// Written to a file named GitUtilities.RULES with the flag false, the content comes out
		// wrapped as a Prolog clause, as the asserts below check.
		WorkflowXmlHelper.writeToFile(workflow, rulesPl, false);
		String content = WorkflowXmlHelper.readFile(rulesPl);

		assertTrue(content, content.startsWith("submit_rule(Z):-cn:workflow('<?xml"));
		// The whole XML document, from the declaration to the closing root tag, is one quoted atom
		// passed to cn:workflow.
		assertTrue(content, content.endsWith("</cn:GerritWorkflow>', Z)."));
		// inside the quoted Prolog atom: quotes and backslashes escaped once
		assertTrue(content, content.contains("it\\'s \\\\d+"));
		// Worked through: ^.*it's \d+.* becomes it\'s \\d+ inside the atom, with each quote
		// getting a backslash and each backslash doubled; an unescaped quote would end the atom
		// early.
		assertFalse(content, content.contains("it's"));

		// getWorkflowXmlFromRulesFile takes the atom back out and undoes the escaping, so the
		// pattern comes back as written.
		GerritWorkflow read = WorkflowXmlHelper.getWorkflow(GitUtilities.getWorkflowXmlFromRulesFile(content), false);
		assertEquals("^.*it's \\d+.*", read.getSubmitRules().get(0).getCommitDetailFilter().getCommitMessagePattern());
		assertEquals(write(workflow), write(read));
	}

	@Test
	public void shippedTemplatesValidateAndTheDefaultIsTheDefaultPolicy() throws Exception {
		for (String name : new String[] { "DefaultSubmitPolicy.xml", "CodeReviewSum.xml" }) {
			// new File(URI) takes only file: URIs, so the templates must sit as files on disk, not
			// inside a jar, when this test runs.
			String xml = WorkflowXmlHelper.readFile(new File(getClass().getResource("/workflowTemplates/" + name).toURI()));
			validate(xml);
			GerritWorkflow template = WorkflowXmlHelper.getWorkflow(xml, false);
			// A template that parsed with warnings fails here, with the file name as the message.
			assertTrue(name, template.getWarnings() == null);
			validate(write(template));
		}
		String xml = WorkflowXmlHelper.readFile(
				new File(getClass().getResource("/workflowTemplates/DefaultSubmitPolicy.xml").toURI()));
		GerritWorkflow template = WorkflowXmlHelper.getWorkflow(xml, false);
		GerritWorkflow policy = GerritWorkflow.getDefaultWorkflow();
		// The description is copied from the built-in default before comparing, so it is the only
		// field the shipped file may differ in.
		template.setDescription(policy.getDescription());
		assertEquals(write(policy), write(template));
	}
}
