/*
 * Converts workflow model objects to XML and back. Reading starts in getWorkflow, which turns text
 * into a DOM through createDocument (validated against a schema when asked and one is available).
 * It then walks the cn elements to build a GerritWorkflow with its SubmitRules, VotingConditions
 * and filter objects. Writing goes the other way: createWorkflowDocument builds a DOM from the
 * model, and xmlToString serialises it, escaping backslashes and single quotes in compact form so
 * the text fits a single-quoted atom in a rules.pl clause. getWorkflow(String) reverses that
 * escaping before parsing, so clone and the File overload pass text through both steps.
 * createDocument and its error handler communicate through the static parsingException field.
 */
package com.galroto.gerrit.workflow;

import com.galroto.gerrit.workflow.model.ChangeDetailFilter;
import com.galroto.gerrit.workflow.model.CommitDetailFilter;
import com.galroto.gerrit.workflow.model.CommitStatsFilter;
import com.galroto.gerrit.workflow.model.GerritWorkflow;
import com.galroto.gerrit.workflow.model.SubmitRule;
import com.galroto.gerrit.workflow.model.UserFilter;
import com.galroto.gerrit.workflow.model.VoteAuthorFilter;
import com.galroto.gerrit.workflow.model.VoteCommitterFilter;
import com.galroto.gerrit.workflow.model.VoteCountingFilter;
import com.galroto.gerrit.workflow.model.VoteOwnerFilter;
import com.galroto.gerrit.workflow.model.VoteRangeFilter;
import com.galroto.gerrit.workflow.model.VoteSummingFilter;
import com.galroto.gerrit.workflow.model.VoteVoterFilter;
import com.galroto.gerrit.workflow.model.VotingCondition;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Helper class for handling Gerrit Workflow Xml.
 *
 */
public class WorkflowXmlHelper {
	
	/**
	 * Tag names keep their cn prefix and are matched literally by getElementsByTagName and created
	 * the same way by createElement, so a document must use exactly this prefix for its elements
	 * to be found. Attribute names carry no prefix.
	 */
	public static final String GERRIT_WORKFLOW = "cn:GerritWorkflow";
	public static final String XMLNS_CN = "xmlns:cn";
	public static final String XMLNS_XSI = "xmlns:xsi";
	public static final String VERSION = "version";
	public static final String XSI_SCHEMA_LOCATION = "xsi:schemaLocation";
	public static final String NAME = "name";
	public static final String DESCRIPTION = "description";
	public static final String ENABLE_CODE_REVIEW = "enableCodeReview";
	public static final String ENABLE_VERIFICATION = "enableVerification";
	
	public static final String SUBMIT_RULE = "cn:SubmitRule";
	public static final String DISPLAY_NAME = "displayName";
	public static final String ACTION_IF_SATISFIED = "actionIfSatisfied";
	public static final String ACTION_IF_NOT_SATISFIED = "actionIfNotSatisfied";
	
	public static final String VOTING_CONDITION = "cn:VotingCondition";
	public static final String VOTING_CATEGORY = "votingCategory";
	public static final String VALUE = "value";
	public static final String VOTE_VOTER_FILTER = "cn:VoteVoterFilter";
	public static final String VOTER = "cn:Voter";
	public static final String VOTER_GROUP = "cn:VoterGroup";
	public static final String VOTE_AUTHOR_FILTER = "cn:VoteAuthorFilter";
	public static final String IGNORE_AUTHOR_VOTES = "ignoreAuthorVotes";
	public static final String IGNORE_NON_AUTHOR_VOTES = "ignoreNonAuthorVotes";
	public static final String IGNORE_OWNER_VOTES = "ignoreOwnerVotes";
	public static final String IGNORE_NON_OWNER_VOTES = "ignoreNonOwnerVotes";
	public static final String VOTE_COUNTING_FILTER = "cn:VoteCountingFilter";
	public static final String MIN_COUNT = "minCount";
	public static final String MAX_COUNT = "maxCount";
	public static final String VOTE_SUMMING_FILTER = "cn:VoteSummingFilter";
	public static final String MIN_SUM = "minSum";
	public static final String MAX_SUM = "maxSum";
	public static final String VOTE_RANGE_FILTER = "cn:VoteRangeFilter";
	public static final String LOWER_RANGE = "lowerRange";
	public static final String UPPER_RANGE = "upperRange";
	
	public static final String COMMIT_STATS_FILTER = "cn:CommitStatsFilter";
	public static final String MIN_LINES_INSERTED = "minLinesInserted";
	public static final String MAX_LINES_INSERTED = "maxLinesInserted";
	public static final String MIN_LINES_DELETED = "minLinesDeleted";
	public static final String MAX_LINES_DELETED = "maxLinesDeleted";
	public static final String MIN_FILES_MODIFIED = "minFilesModified";
	public static final String MAX_FILES_MODIFIED = "maxFilesModified";
	
	public static final String CHANGE_DETAIL_FILTER = "cn:ChangeDetailFilter";
	public static final String BRANCH_PATTERN = "branchPattern";
	public static final String CHANGE_TOPIC_PATTERN = "changeTopicPattern";
	public static final String CHANGE_OWNER = "cn:ChangeOwner";
	public static final String CHANGE_OWNER_GROUP = "cn:ChangeOwnerGroup";
	
	public static final String USER_FILTER = "cn:UserFilter";
	public static final String IGNORE_AUTHOR = "ignoreAuthor";
	public static final String IGNORE_NON_AUTHOR = "ignoreNonAuthor";
	public static final String IGNORE_COMMITTER = "ignoreCommitter";
	public static final String IGNORE_NON_COMMITTER = "ignoreNonCommitter";
	public static final String IGNORE_OWNER = "ignoreOwner";
	public static final String IGNORE_NON_OWNER = "ignoreNonOwner";
	public static final String VOTE_COMMITTER_FILTER = "cn:VoteCommitterFilter";
	public static final String VOTE_OWNER_FILTER = "cn:VoteOwnerFilter";
	public static final String IGNORE_COMMITTER_VOTES = "ignoreCommitterVotes";
	public static final String IGNORE_NON_COMMITTER_VOTES = "ignoreNonCommitterVotes";
	public static final String CURRENT_USER = "cn:CurrentUser";
	public static final String CURRENT_USER_GROUP = "cn:CurrentUserGroup";

	public static final String COMMIT_DETAIL_FILTER = "cn:CommitDetailFilter";
	public static final String COMMIT_MESSAGE_PATTERN = "commitMessagePattern";
	public static final String COMMIT_DELTA_FILE_PATTERN = "commitDeltaFilePattern";
	public static final String COMMITTER = "cn:Committer";
	public static final String COMMITTER_GROUP = "cn:CommitterGroup";
	public static final String AUTHOR = "cn:Author";
	public static final String AUTHOR_GROUP = "cn:AuthorGroup";
	
	/**
	 * Written as the root's version attribute by createWorkflowDocument; getWorkflow does not read
	 * or check it.
	 */
	public static final String CURRENT_VERSION = "1";
	
	/**
	 * Bound to the cn prefix through the xmlns:cn attribute on the root element, and the first
	 * half of SCHEMA_LOCATION.
	 */
	public static final String CN = "http://www.collab.net/gerritworkflow";
	public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	/**
	 * xsi:schemaLocation takes namespace and location as a space-separated pair, so the namespace
	 * URI is followed by one space and the schema file name.
	 */
	public static final String SCHEMA_LOCATION = CN + " " + "gerritworkflow.xsd";

	/**
	 * Placeholder in RULES_PL_TEMPLATE; writeToFile replaces it with the serialised workflow XML
	 * when the target file is named rules.pl.
	 */
	public static final String WORKFLOW_VARIABLE = "%workflow%";
	/**
	 * Prolog clause whose quoted argument receives the XML, which is why the compact form of
	 * xmlToString escapes backslashes and single quotes.
	 */
	public static final String RULES_PL_TEMPLATE = "submit_rule(Z):-cn:workflow('"
			+ WORKFLOW_VARIABLE + "', Z).";
	
	/**
	 * JAXP property names set on the DocumentBuilderFactory in createDocument so that validation
	 * uses W3C XML Schema and the template schema file rather than a DTD.
	 */
	public static final String JAXP_SCHEMA_SOURCE = "http://java.sun.com/xml/jaxp/properties/schemaSource";
	public static final String JAXP_SCHEMA_LANGUAGE = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";
	public static final String W3C_XML_SCHEMA = "http://www.w3.org/2001/XMLSchema";

	/**
	 * Shared by every createDocument call: reset at its start, set by the error handler during
	 * parsing and thrown once parse returns.
	 */
	private static Exception parsingException;
	
	/**
	 * Returns a GerritWorkflow object from a workflow xml file.
	 *
	 * @param workflowFile workflow xml file to convert to GerritWorkflow object
	 * @param validate flag to perform schema validation if available
	 * @return GerritWorkflow object representation of the xml file passed in
	 * @throws Exception
	 */
	public static GerritWorkflow getWorkflow(File workflowFile, boolean validate) throws Exception {
		// The file is parsed (validating if asked), serialised back to an escaped string and parsed
		// again through the string overload, whose replacement undoes that escaping, so the file's
		// text comes back unchanged. With validate set, the schema check runs twice.
		Document d = createDocument(workflowFile, validate);
		return getWorkflow(xmlToString(d, false), validate);
	}
	
	/**
	 * Returns a GerritWorkflow object from a workflow xml string.
	 *
	 * @param xml workflow xml string to convert to GerritWorkflow object
	 * @param validate flag to perform schema validation if available
	 * @return GerritWorkflow object representation of the xml string passed in
	 * @throws Exception
	 */
	public static GerritWorkflow getWorkflow(String xml, boolean validate) throws Exception {
		// Stays null when no cn:GerritWorkflow element exists, so callers get null rather than an
		// exception for such XML.
		GerritWorkflow gerritWorkflow = null;
		
		// This undoes the escaping from xmlToString before parsing. Every pair of
		// backslashes collapses to one, and then each backslash-quote becomes a plain quote. Four
		// backslashes therefore come back as two, and \' comes back as '. The File overload and
		// clone reach this step too, with text escaped by xmlToString first.
		xml = xml.replace("\\\\", "\\").replace("\\'", "'");

		// Validation, when requested and a schema is available, happens inside createDocument, and
		// a recorded parse error is thrown from there before the walk below starts.
		Document d = createDocument(xml, validate);
		// getElementsByTagName searches all descendants, and only the first match is used as the
		// root; any further cn:GerritWorkflow elements are ignored.
		NodeList gwNodeList = d.getElementsByTagName(GERRIT_WORKFLOW);
		if (gwNodeList.getLength() > 0) {
			gerritWorkflow = new GerritWorkflow();
			
			Element gwNode = (Element)gwNodeList.item(0);
			// getAttribute returns an empty string for an absent attribute, so a missing name
			// becomes an empty string, while the description below is set only when it is
			// non-empty.
			gerritWorkflow.setName(gwNode.getAttribute(NAME));
			String description = gwNode.getAttribute(DESCRIPTION);
			if (description != null && description.length() > 0) {
				gerritWorkflow.setDescription(description);
			}
			// Boolean.parseBoolean gives true only for "true" in any letter case; an absent
			// attribute reads as the empty string and so gives false.
			gerritWorkflow.setEnableCodeReview(Boolean.parseBoolean(gwNode.getAttribute(ENABLE_CODE_REVIEW)));
			gerritWorkflow.setEnableVerification(Boolean.parseBoolean(gwNode.getAttribute(ENABLE_VERIFICATION)));

			// Each cn:SubmitRule under the root is taken in document order, and each becomes one
			// SubmitRule added to the workflow at the end of this loop.
			NodeList srNodeList = gwNode.getElementsByTagName(SUBMIT_RULE);
			for (int j = 0; j < srNodeList.getLength(); j++){
				SubmitRule submitRule = new SubmitRule();
				Element srNode = (Element)srNodeList.item(j);
				submitRule.setDisplayName(srNode.getAttribute(DISPLAY_NAME));
				String actionIfSatisfied = srNode.getAttribute(ACTION_IF_SATISFIED);
				if (actionIfSatisfied != null && actionIfSatisfied.length() > 0) {
					submitRule.setActionIfSatisfied(actionIfSatisfied);
				}
				String actionIfNotSatisfied = srNode.getAttribute(ACTION_IF_NOT_SATISFIED);
				if (actionIfNotSatisfied != null && actionIfNotSatisfied.length() > 0) {
					submitRule.setActionIfNotSatisfied(actionIfNotSatisfied);
				}
				
				// The search covers the whole subtree of the rule, so conditions are collected
				// wherever they sit under it, in document order, each as a new VotingCondition.
				NodeList vcNodeList = srNode.getElementsByTagName(VOTING_CONDITION);
				for (int k = 0; k < vcNodeList.getLength(); k++){
					Element vcNode = (Element)vcNodeList.item(k);
					VotingCondition votingCondition = new VotingCondition();
					votingCondition.setVotingCategory(vcNode.getAttribute(VOTING_CATEGORY));
					
					String value = vcNode.getAttribute(VALUE);
					if (value != null && value.length() > 0) {
						// parseInt throws NumberFormatException for text that is not a number, and
						// that propagates out of getWorkflow with no partial result returned.
						votingCondition.setValue(parseInt(value));
					}

					// voter filter
					NodeList vvNodeList = vcNode.getElementsByTagName(VOTE_VOTER_FILTER);
					// Only the first voter filter inside a condition is read; the same first-match
					// rule holds for each single filter element below.
					if (vvNodeList.getLength() > 0) {
						Element vvNode = (Element)vvNodeList.item(0);
						VoteVoterFilter voteVoterFilter = new VoteVoterFilter();

						NodeList vtNodeList = vvNode.getElementsByTagName(VOTER);
						for (int l = 0; l < vtNodeList.getLength(); l++){
							Element vtNode = (Element)vtNodeList.item(l);
							// getTextContent joins all text under the element, so whitespace
							// around a voter name is kept exactly as written in the XML.
							voteVoterFilter.addVoter(vtNode.getTextContent());
						}

						NodeList vgNodeList = vvNode.getElementsByTagName(VOTER_GROUP);
						for (int l = 0; l < vgNodeList.getLength(); l++){
							Element vgNode = (Element)vgNodeList.item(l);
							voteVoterFilter.addVoterGroup(vgNode.getTextContent());
						}

						votingCondition.setVoteVoterFilter(voteVoterFilter);
					}
					
					// author filter
					NodeList vaNodeList = vcNode.getElementsByTagName(VOTE_AUTHOR_FILTER);
					if (vaNodeList.getLength() > 0) {
						Element vaNode = (Element)vaNodeList.item(0);
						VoteAuthorFilter voteAuthorFilter = new VoteAuthorFilter();
						// An absent attribute reads as the empty string and leaves the setter
						// uncalled, so the filter keeps its own default; every optional attribute
						// below follows this pattern.
						String ignoreAuthorVotes = vaNode.getAttribute(IGNORE_AUTHOR_VOTES);
						if (ignoreAuthorVotes != null && ignoreAuthorVotes.length() > 0) {
							voteAuthorFilter.setIgnoreAuthorVotes(Boolean.parseBoolean(ignoreAuthorVotes));
						}
						String ignoreNonAuthorVotes = vaNode.getAttribute(IGNORE_NON_AUTHOR_VOTES);
						if (ignoreNonAuthorVotes != null && ignoreNonAuthorVotes.length() > 0) {
							voteAuthorFilter.setIgnoreNonAuthorVotes(Boolean.parseBoolean(ignoreNonAuthorVotes));
						}
						votingCondition.setVoteAuthorFilter(voteAuthorFilter);
					}
					
					// committer filter
					NodeList vcmNodeList = vcNode.getElementsByTagName(VOTE_COMMITTER_FILTER);
					if (vcmNodeList.getLength() > 0) {
						Element vcmNode = (Element)vcmNodeList.item(0);
						VoteCommitterFilter voteCommitterFilter = new VoteCommitterFilter();
						String ignoreCommitterVotes = vcmNode.getAttribute(IGNORE_COMMITTER_VOTES);
						if (ignoreCommitterVotes != null && ignoreCommitterVotes.length() > 0) {
							voteCommitterFilter.setIgnoreCommitterVotes(Boolean.parseBoolean(ignoreCommitterVotes));
						}
						String ignoreNonCommitterVotes = vcmNode.getAttribute(IGNORE_NON_COMMITTER_VOTES);
						if (ignoreNonCommitterVotes != null && ignoreNonCommitterVotes.length() > 0) {
							voteCommitterFilter.setIgnoreNonCommitterVotes(Boolean.parseBoolean(ignoreNonCommitterVotes));
						}
						votingCondition.setVoteCommitterFilter(voteCommitterFilter);
					}
					
					// owner filter
					NodeList voNodeList = vcNode.getElementsByTagName(VOTE_OWNER_FILTER);
					if (voNodeList.getLength() > 0) {
						Element voNode = (Element)voNodeList.item(0);
						VoteOwnerFilter voteOwnerFilter = new VoteOwnerFilter();
						String ignoreOwnerVotes = voNode.getAttribute(IGNORE_OWNER_VOTES);
						if (ignoreOwnerVotes != null && ignoreOwnerVotes.length() > 0) {
							voteOwnerFilter.setIgnoreOwnerVotes(Boolean.parseBoolean(ignoreOwnerVotes));
						}
						String ignoreNonOwnerVotes = voNode.getAttribute(IGNORE_NON_OWNER_VOTES);
						if (ignoreNonOwnerVotes != null && ignoreNonOwnerVotes.length() > 0) {
							voteOwnerFilter.setIgnoreNonOwnerVotes(Boolean.parseBoolean(ignoreNonOwnerVotes));
						}
						votingCondition.setVoteOwnerFilter(voteOwnerFilter);
					}
					
					// Counting, summing and range bounds are parsed with parseInt; a missing bound
					// leaves the filter's default in place, which createWorkflowDocument compares
					// against its unset markers before writing.
					NodeList vCountingFilterNodeList = vcNode.getElementsByTagName(VOTE_COUNTING_FILTER);
					if (vCountingFilterNodeList.getLength() > 0) {
						Element vCountingFilterNode = (Element)vCountingFilterNodeList.item(0);
						VoteCountingFilter voteCountingFilter = new VoteCountingFilter();
						String minCount = vCountingFilterNode.getAttribute(MIN_COUNT);
						if (minCount != null && minCount.length() > 0) {
							voteCountingFilter.setMinCount(parseInt(minCount));
						}
						String maxCount = vCountingFilterNode.getAttribute(MAX_COUNT);
						if (maxCount != null && maxCount.length() > 0) {
							voteCountingFilter.setMaxCount(parseInt(maxCount));
						}
						votingCondition.setVoteCountingFilter(voteCountingFilter);
					}
					
					NodeList vSummingFilterNodeList = vcNode.getElementsByTagName(VOTE_SUMMING_FILTER);
					if (vSummingFilterNodeList.getLength() > 0) {
						Element vSummingFilterNode = (Element)vSummingFilterNodeList.item(0);
						VoteSummingFilter vSummingFilter = new VoteSummingFilter();
						String minSum = vSummingFilterNode.getAttribute(MIN_SUM);
						if (minSum != null && minSum.length() > 0) {
							vSummingFilter.setMinSum(parseInt(minSum));
						}
						String maxSum = vSummingFilterNode.getAttribute(MAX_SUM);
						if (maxSum != null && maxSum.length() > 0) {
							vSummingFilter.setMaxSum(parseInt(maxSum));
						}
						votingCondition.setVoteSummingFilter(vSummingFilter);
					}

					NodeList vRangeFilterNodeList = vcNode.getElementsByTagName(VOTE_RANGE_FILTER);
					if (vRangeFilterNodeList.getLength() > 0) {
						Element vRangeFilterNode = (Element)vRangeFilterNodeList.item(0);
						VoteRangeFilter vRangeFilter = new VoteRangeFilter();
						String lowerRange = vRangeFilterNode.getAttribute(LOWER_RANGE);
						if (lowerRange != null && lowerRange.length() > 0) {
							vRangeFilter.setLowerRange(parseInt(lowerRange));
						}
						String upperRange = vRangeFilterNode.getAttribute(UPPER_RANGE);
						if (upperRange != null && upperRange.length() > 0) {
							vRangeFilter.setUpperRange(parseInt(upperRange));
						}
						votingCondition.setVoteRangeFilter(vRangeFilter);
					}

					submitRule.addVotingCondition(votingCondition);
					
				}

				// Commit statistics, change detail, user and commit detail filters belong to the
				// submit rule itself; as with voting conditions, the search covers the rule's
				// whole subtree and the first match wins.
				NodeList sfNodeList = srNode.getElementsByTagName(COMMIT_STATS_FILTER);
				if (sfNodeList.getLength() > 0) {
					Element sfNode = (Element)sfNodeList.item(0);
					CommitStatsFilter commitStatsFilter = new CommitStatsFilter();
					String minLinesInserted = sfNode.getAttribute(MIN_LINES_INSERTED);
					if (minLinesInserted != null && minLinesInserted.length() > 0) {
						// Six optional bounds, each parsed only when its attribute is present and
						// non-empty; for example minLinesInserted="10" sets 10 and leaves the
						// other five at their defaults.
						commitStatsFilter.setMinLinesInserted(parseInt(minLinesInserted));
					}
					String maxLinesInserted = sfNode.getAttribute(MAX_LINES_INSERTED);
					if (maxLinesInserted != null && maxLinesInserted.length() > 0) {
						commitStatsFilter.setMaxLinesInserted(parseInt(maxLinesInserted));
					}
					String minLinesDeleted = sfNode.getAttribute(MIN_LINES_DELETED);
					if (minLinesDeleted != null && minLinesDeleted.length() > 0) {
						commitStatsFilter.setMinLinesDeleted(parseInt(minLinesDeleted));
					}
					String maxLinesDeleted = sfNode.getAttribute(MAX_LINES_DELETED);
					if (maxLinesDeleted != null && maxLinesDeleted.length() > 0) {
						commitStatsFilter.setMaxLinesDeleted(parseInt(maxLinesDeleted));
					}
					String minFilesModified = sfNode.getAttribute(MIN_FILES_MODIFIED);
					if (minFilesModified != null && minFilesModified.length() > 0) {
						commitStatsFilter.setMinFilesModified(parseInt(minFilesModified));
					}
					String maxFilesModified = sfNode.getAttribute(MAX_FILES_MODIFIED);
					if (maxFilesModified != null && maxFilesModified.length() > 0) {
						commitStatsFilter.setMaxFilesModified(parseInt(maxFilesModified));
					}
					submitRule.setCommitStatsFilter(commitStatsFilter);
				}
				
				// change detail metadata filter
				NodeList cmbNodeList = srNode.getElementsByTagName(CHANGE_DETAIL_FILTER);
				if (cmbNodeList.getLength() > 0) {
					Element cmbNode = (Element)cmbNodeList.item(0);
					ChangeDetailFilter changeDetailFilter = new ChangeDetailFilter();
					String branchPattern = cmbNode.getAttribute(BRANCH_PATTERN);
					if (branchPattern != null && branchPattern.length() > 0) {
						changeDetailFilter.setBranchPattern(branchPattern);
					}
					String changeTopicPattern = cmbNode.getAttribute(CHANGE_TOPIC_PATTERN);
					if (changeTopicPattern != null && changeTopicPattern.length() > 0) {
						changeDetailFilter.setChangeTopicPattern(changeTopicPattern);
					}
					
					// Owners and owner groups are added one call per element in document order;
					// duplicates are passed through as they appear.
					NodeList coNodeList = cmbNode.getElementsByTagName(CHANGE_OWNER);
					for (int k = 0; k < coNodeList.getLength(); k++){
						Element coNode = (Element)coNodeList.item(k);
						changeDetailFilter.addChangeOwner(coNode.getTextContent());
					}
					
					NodeList cogNodeList = cmbNode.getElementsByTagName(CHANGE_OWNER_GROUP);
					for (int k = 0; k < cogNodeList.getLength(); k++){
						Element cogNode = (Element)cogNodeList.item(k);
						changeDetailFilter.addChangeOwnerGroup(cogNode.getTextContent());
					}
					submitRule.setChangeDetailFilter(changeDetailFilter);
				}

				// user filter
				NodeList ufNodeList = srNode.getElementsByTagName(USER_FILTER);
				if (ufNodeList.getLength() > 0) {
					Element ufNode = (Element)ufNodeList.item(0);
					UserFilter userFilter = new UserFilter();
					
					// Six optional flags, each set only when its attribute is present, so a rule
					// written with only ignoreOwner="true" sets just that flag.
					String ignoreAuthor = ufNode.getAttribute(IGNORE_AUTHOR);
					if (ignoreAuthor != null && ignoreAuthor.length() > 0) {
						userFilter.setIgnoreAuthor(Boolean.parseBoolean(ignoreAuthor));
					}
					String ignoreNonAuthor = ufNode.getAttribute(IGNORE_NON_AUTHOR);
					if (ignoreNonAuthor != null && ignoreNonAuthor.length() > 0) {
						userFilter.setIgnoreNonAuthor(Boolean.parseBoolean(ignoreNonAuthor));
					}
					String ignoreCommitter = ufNode.getAttribute(IGNORE_COMMITTER);
					if (ignoreCommitter != null && ignoreCommitter.length() > 0) {
						userFilter.setIgnoreCommitter(Boolean.parseBoolean(ignoreCommitter));
					}
					String ignoreNonCommitter = ufNode.getAttribute(IGNORE_NON_COMMITTER);
					if (ignoreNonCommitter != null && ignoreNonCommitter.length() > 0) {
						userFilter.setIgnoreNonCommitter(Boolean.parseBoolean(ignoreNonCommitter));
					}
					String ignoreOwner = ufNode.getAttribute(IGNORE_OWNER);
					if (ignoreOwner != null && ignoreOwner.length() > 0) {
						userFilter.setIgnoreOwner(Boolean.parseBoolean(ignoreOwner));
					}
					String ignoreNonOwner = ufNode.getAttribute(IGNORE_NON_OWNER);
					if (ignoreNonOwner != null && ignoreNonOwner.length() > 0) {
						userFilter.setIgnoreNonOwner(Boolean.parseBoolean(ignoreNonOwner));
					}
					
					// Current users and groups are collected like the owners above, one call per
					// element with its full text content.
					NodeList curuNodeList = ufNode.getElementsByTagName(CURRENT_USER);
					for (int k = 0; k < curuNodeList.getLength(); k++){
						Element curuNode = (Element)curuNodeList.item(k);
						userFilter.addCurrentUser(curuNode.getTextContent());
					}
					
					NodeList curugNodeList = ufNode.getElementsByTagName(CURRENT_USER_GROUP);
					for (int k = 0; k < curugNodeList.getLength(); k++){
						Element curugNode = (Element)curugNodeList.item(k);
						userFilter.addCurrentUserGroup(curugNode.getTextContent());
					}
					submitRule.setUserFilter(userFilter);
			
				}
				
				// commit metadata filter
				NodeList cmbfNodeList = srNode.getElementsByTagName(COMMIT_DETAIL_FILTER);
				if (cmbfNodeList.getLength() > 0) {
					Element cmbfNode = (Element)cmbfNodeList.item(0);
					CommitDetailFilter commitDetailFilter = new CommitDetailFilter();
					
					// Patterns are stored as the raw attribute text; nothing here compiles or
					// checks them.
					String commitMessagePattern = cmbfNode.getAttribute(COMMIT_MESSAGE_PATTERN);
					if (commitMessagePattern != null && commitMessagePattern.length() > 0) {
						commitDetailFilter.setCommitMessagePattern(commitMessagePattern);
					}
					String commitDeltaFilePattern = cmbfNode.getAttribute(COMMIT_DELTA_FILE_PATTERN);
					if (commitDeltaFilePattern != null && commitDeltaFilePattern.length() > 0) {
						commitDetailFilter.setCommitDeltaFilePattern(commitDeltaFilePattern);
					}

					NodeList comNodeList = cmbfNode.getElementsByTagName(COMMITTER);
					for (int k = 0; k < comNodeList.getLength(); k++){
						Element comNode = (Element)comNodeList.item(k);
						commitDetailFilter.addCommitter(comNode.getTextContent());
					}

					NodeList comgNodeList = cmbfNode.getElementsByTagName(COMMITTER_GROUP);
					for (int k = 0; k < comgNodeList.getLength(); k++){
						Element comgNode = (Element)comgNodeList.item(k);
						commitDetailFilter.addCommitterGroup(comgNode.getTextContent());
					}

					NodeList authNodeList = cmbfNode.getElementsByTagName(AUTHOR);
					for (int k = 0; k < authNodeList.getLength(); k++){
						Element authNode = (Element)authNodeList.item(k);
						commitDetailFilter.addAuthor(authNode.getTextContent());
					}

					NodeList authgNodeList = cmbfNode.getElementsByTagName(AUTHOR_GROUP);
					for (int k = 0; k < authgNodeList.getLength(); k++){
						Element authgNode = (Element)authgNodeList.item(k);
						commitDetailFilter.addAuthorGroup(authgNode.getTextContent());
					}

					submitRule.setCommitDetailFilter(commitDetailFilter);
				}
				
				// The rule is added only after all its conditions and filters are set, so the
				// workflow never holds a partly filled rule from this method.
				gerritWorkflow.addSubmitRule(submitRule);
			}
			
		}
		
		// A workflow with no submit rules is returned when the root holds none; null only when the
		// root element itself is missing.
		return gerritWorkflow;
	}
	
	/**
	 * Parses an integer, handling a leading minus sign separately.
	 * 
	 * @param num String to parse
	 * @return integer value of string
	 */
	public static int parseInt(String num) {
		int number = 0;
		// The minus test runs before trimming, so " -5" goes to the else branch, where
		// Integer.parseInt accepts the sign itself. "-5" takes this branch: "5" parses to 5 and
		// times -1 gives -5. A lone "-" leaves an empty string and throws NumberFormatException.
		if (num.startsWith("-")) {
			number = Integer.parseInt(num.trim().substring(1)) * -1;
		} else {
			// Surrounding whitespace is trimmed, so " 7 " gives 7; text outside the int range
			// throws NumberFormatException.
			number = Integer.parseInt(num.trim());
		}
		return number;
	}
	
	/**
	 * Creates an xml document for a workflow object.
	 *
	 * @param gerritWorkflow workflow object to create xml for
	 * @return xml document for a workflow object
	 * @throws ParserConfigurationException
	 */
	public static Document createWorkflowDocument(GerritWorkflow gerritWorkflow) throws ParserConfigurationException {
		// createEmptyDocument gives a builder without namespace awareness, so elements carry the
		// cn prefix in their name only and the namespace declarations are added below as ordinary
		// attributes that appear in the serialised text.
		Document doc = createEmptyDocument();
		Element gwNode = addElement(doc, doc, GERRIT_WORKFLOW, null);
		gwNode.setAttribute(XMLNS_CN, CN);
		gwNode.setAttribute(XMLNS_XSI, XSI);
		gwNode.setAttribute(VERSION, CURRENT_VERSION);
		gwNode.setAttribute(XSI_SCHEMA_LOCATION, SCHEMA_LOCATION);
		// The name is written on every call; the description only when non-null, and an empty
		// description written here is skipped again on reading by its length check.
		gwNode.setAttribute(NAME, gerritWorkflow.getName());
		if (gerritWorkflow.getDescription() != null) { 
			gwNode.setAttribute(DESCRIPTION, gerritWorkflow.getDescription());
		}
		gwNode.setAttribute(ENABLE_CODE_REVIEW, Boolean.toString(gerritWorkflow.isEnableCodeReview()));
		gwNode.setAttribute(ENABLE_VERIFICATION, Boolean.toString(gerritWorkflow.isEnableVerification()));

		// Within each rule, change detail, commit detail, commit stats and user filters are
		// written before the voting conditions; getWorkflow finds each by tag name, so it does not
		// depend on this order.
		for (SubmitRule submitRule : gerritWorkflow.getSubmitRules()) {
			
			Element srNode = addElement(doc, gwNode, SUBMIT_RULE, null);
			if (submitRule.getDisplayName() != null) {
				srNode.setAttribute(DISPLAY_NAME, submitRule.getDisplayName());
			}
			if (submitRule.getActionIfSatisfied() != null) {
				srNode.setAttribute(ACTION_IF_SATISFIED, submitRule.getActionIfSatisfied());
			}
			if (submitRule.getActionIfNotSatisfied() != null) {
				srNode.setAttribute(ACTION_IF_NOT_SATISFIED, submitRule.getActionIfNotSatisfied());
			}
			
			// A filter element is created only for a non-null filter, and inside it only non-null
			// patterns become attributes.
			if (submitRule.getChangeDetailFilter() != null) {
				Element cdfNode = addElement(doc, srNode, CHANGE_DETAIL_FILTER, null);
				if (submitRule.getChangeDetailFilter().getBranchPattern() != null) {
					cdfNode.setAttribute(BRANCH_PATTERN, submitRule
							.getChangeDetailFilter().getBranchPattern());
				}
				if (submitRule.getChangeDetailFilter().getChangeTopicPattern() != null) {
					cdfNode.setAttribute(CHANGE_TOPIC_PATTERN, submitRule
							.getChangeDetailFilter().getChangeTopicPattern());
				}

				// Each owner becomes its own child element holding the name as text; the
				// serialiser escapes characters such as & and < when writing.
				for (String owner : submitRule.getChangeDetailFilter().getChangeOwners()) {
					addElement(doc, cdfNode, CHANGE_OWNER, owner);
				}
				for (String ownerGroup : submitRule.getChangeDetailFilter().getChangeOwnerGroups()) {
					addElement(doc, cdfNode, CHANGE_OWNER_GROUP, ownerGroup);
				}
			}
			
			if (submitRule.getCommitDetailFilter() != null) {
				Element cdfNode = addElement(doc, srNode, COMMIT_DETAIL_FILTER, null);
				if (submitRule.getCommitDetailFilter().getCommitMessagePattern() != null) {
					cdfNode.setAttribute(COMMIT_MESSAGE_PATTERN,
							submitRule.getCommitDetailFilter()
									.getCommitMessagePattern());
				}
				if (submitRule.getCommitDetailFilter().getCommitDeltaFilePattern() != null) {
					cdfNode.setAttribute(COMMIT_DELTA_FILE_PATTERN,
							submitRule.getCommitDetailFilter()
									.getCommitDeltaFilePattern());
				}
				
				for (String value : submitRule
						.getCommitDetailFilter().getCommitters()) {
					addElement(doc, cdfNode, COMMITTER, value);
				}
				for (String value : submitRule
						.getCommitDetailFilter().getCommitterGroups()) {
					addElement(doc, cdfNode, COMMITTER_GROUP, value);
				}
				for (String value : submitRule
						.getCommitDetailFilter().getAuthors()) {
					addElement(doc, cdfNode, AUTHOR, value);
				}
				for (String value : submitRule
						.getCommitDetailFilter().getAuthorGroups()) {
					addElement(doc, cdfNode, AUTHOR_GROUP, value);
				}
			}

			if (submitRule.getCommitStatsFilter() != null) {
				Element scfNode = addElement(doc, srNode, COMMIT_STATS_FILTER, null);
				// For the six stats bounds any value of -1 or below counts as unset and is left
				// out, so zero is written; a maxFilesModified of 0 gives maxFilesModified="0".
				if (submitRule.getCommitStatsFilter().getMaxFilesModified() > -1) {
					scfNode.setAttribute(MAX_FILES_MODIFIED, Integer.toString(submitRule
							.getCommitStatsFilter().getMaxFilesModified()));
				}
				if (submitRule.getCommitStatsFilter().getMaxLinesDeleted() > -1) {
					scfNode.setAttribute(MAX_LINES_DELETED, Integer.toString(submitRule
							.getCommitStatsFilter().getMaxLinesDeleted()));
				}
				if (submitRule.getCommitStatsFilter().getMaxLinesInserted() > -1) {
					scfNode.setAttribute(MAX_LINES_INSERTED, Integer.toString(submitRule
							.getCommitStatsFilter().getMaxLinesInserted()));
				}
				if (submitRule.getCommitStatsFilter().getMinFilesModified() > -1) {
					scfNode.setAttribute(MIN_FILES_MODIFIED, Integer.toString(submitRule
							.getCommitStatsFilter().getMinFilesModified()));
				}
				if (submitRule.getCommitStatsFilter().getMinLinesDeleted() > -1) {
					scfNode.setAttribute(MIN_LINES_DELETED, Integer.toString(submitRule
							.getCommitStatsFilter().getMinLinesDeleted()));
				}
				if (submitRule.getCommitStatsFilter().getMinLinesInserted() > -1) {
					scfNode.setAttribute(MIN_LINES_INSERTED, Integer.toString(submitRule
							.getCommitStatsFilter().getMinLinesInserted()));
				}
			}
			
			if (submitRule.getUserFilter() != null) {
				Element ufNode = addElement(doc, srNode, USER_FILTER, null);
				// The four author and committer flags are always written, true or false, while the
				// two owner flags below are written only when true; on reading, an absent owner
				// attribute leaves the setter uncalled, so false comes back as the UserFilter
				// default.
				ufNode.setAttribute(IGNORE_AUTHOR,
						Boolean.toString(submitRule.getUserFilter().isIgnoreAuthor()));
				ufNode.setAttribute(IGNORE_NON_AUTHOR, Boolean.toString(submitRule
						.getUserFilter().isIgnoreNonAuthor()));
				ufNode.setAttribute(IGNORE_COMMITTER, Boolean.toString(submitRule
						.getUserFilter().isIgnoreCommitter()));
				ufNode.setAttribute(IGNORE_NON_COMMITTER,
						Boolean.toString(submitRule.getUserFilter()
								.isIgnoreNonCommitter()));
				if (submitRule.getUserFilter().isIgnoreOwner()) { 
					ufNode.setAttribute(IGNORE_OWNER, Boolean.toString(submitRule
						.getUserFilter().isIgnoreOwner()));
				}
				if (submitRule.getUserFilter().isIgnoreNonOwner()) { 
					ufNode.setAttribute(IGNORE_NON_OWNER, Boolean.toString(submitRule
							.getUserFilter().isIgnoreNonOwner()));
				}
				for (String value : submitRule.getUserFilter().getCurrentUsers()) {
					addElement(doc, ufNode, CURRENT_USER, value);
				}
				for (String value : submitRule
						.getUserFilter().getCurrentUserGroups()) {
					addElement(doc, ufNode, CURRENT_USER_GROUP, value);
				}
			}
			
			// Conditions are written after all rule-level filters, each with its category always
			// set and its filters in the order voter, author, counting, summing, range, committer,
			// owner.
			for (VotingCondition votingCondition : submitRule.getVotingConditions()) {
				Element vcNode = addElement(doc, srNode, VOTING_CONDITION, null);
				vcNode.setAttribute(VOTING_CATEGORY, votingCondition.getVotingCategory());
				// VALUE_NONE marks an unset value here and for the summing and range bounds below.
				// The attribute is then left out, and on reading an absent attribute leaves the
				// setter uncalled.
				if (votingCondition.getValue() != VotingCondition.VALUE_NONE) {
					vcNode.setAttribute(VALUE, Integer.toString(votingCondition.getValue()));
				}

				// Voters and voter groups become child elements with text, mirroring how
				// getWorkflow reads them back one per element.
				if (votingCondition.getVoteVoterFilter() != null) {
					Element vvNode = addElement(doc, vcNode, VOTE_VOTER_FILTER, null);
					for (String value : votingCondition.getVoteVoterFilter().getVoters()) {
						addElement(doc, vvNode, VOTER, value);
					}
					for (String value : votingCondition.getVoteVoterFilter().getVoterGroups()) {
						addElement(doc, vvNode, VOTER_GROUP, value);
					}
				}
				
				if (votingCondition.getVoteAuthorFilter() != null) {
					Element vaNode = addElement(doc, vcNode, VOTE_AUTHOR_FILTER, null);
					// Both author flags are always written, so a false value round-trips
					// explicitly instead of relying on a default.
					vaNode.setAttribute(IGNORE_AUTHOR_VOTES,
							Boolean.toString(votingCondition.getVoteAuthorFilter().isIgnoreAuthorVotes()));
					vaNode.setAttribute(IGNORE_NON_AUTHOR_VOTES,
							Boolean.toString(votingCondition.getVoteAuthorFilter().isIgnoreNonAuthorVotes()));
				}
				
				if (votingCondition.getVoteCountingFilter() != null) {
					Element vCountingNode = addElement(doc, vcNode, VOTE_COUNTING_FILTER, null);
					// Counts use -1 rather than VALUE_NONE as the unset marker.
					if (votingCondition.getVoteCountingFilter().getMaxCount() != -1) {
						vCountingNode.setAttribute(MAX_COUNT,
								Integer.toString(votingCondition.getVoteCountingFilter().getMaxCount()));
					}
					if (votingCondition.getVoteCountingFilter().getMinCount() != -1) {
						vCountingNode.setAttribute(MIN_COUNT,
								Integer.toString(votingCondition.getVoteCountingFilter().getMinCount()));
					}
				}
				
				if (votingCondition.getVoteSummingFilter() != null) {
					Element vSummingNode = addElement(doc, vcNode, VOTE_SUMMING_FILTER, null);
					if (votingCondition.getVoteSummingFilter().getMaxSum() != VotingCondition.VALUE_NONE) {
						vSummingNode.setAttribute(MAX_SUM,
								Integer.toString(votingCondition.getVoteSummingFilter().getMaxSum()));
					}
					if (votingCondition.getVoteSummingFilter().getMinSum() != VotingCondition.VALUE_NONE) {
						vSummingNode.setAttribute(MIN_SUM,
								Integer.toString(votingCondition.getVoteSummingFilter().getMinSum()));
					}
				}

				if (votingCondition.getVoteRangeFilter() != null) {
					Element vRangeNode = addElement(doc, vcNode, VOTE_RANGE_FILTER, null);
					if (votingCondition.getVoteRangeFilter().getLowerRange() != VotingCondition.VALUE_NONE) {
						vRangeNode.setAttribute(LOWER_RANGE,
								Integer.toString(votingCondition.getVoteRangeFilter().getLowerRange()));
					}
					if (votingCondition.getVoteRangeFilter().getUpperRange() != VotingCondition.VALUE_NONE) {
						vRangeNode.setAttribute(UPPER_RANGE,
								Integer.toString(votingCondition.getVoteRangeFilter().getUpperRange()));
					}
				}
				
				// Committer and owner vote flags are likewise always written as true or false.
				if (votingCondition.getVoteCommitterFilter() != null) {
					Element vcmNode = addElement(doc, vcNode, VOTE_COMMITTER_FILTER, null);
					vcmNode.setAttribute(IGNORE_COMMITTER_VOTES,
							Boolean.toString(votingCondition.getVoteCommitterFilter().isIgnoreCommitterVotes()));
					vcmNode.setAttribute(IGNORE_NON_COMMITTER_VOTES,
							Boolean.toString(votingCondition.getVoteCommitterFilter().isIgnoreNonCommitterVotes()));
				}
				
				if (votingCondition.getVoteOwnerFilter() != null) {
					Element voNode = addElement(doc, vcNode, VOTE_OWNER_FILTER, null);
					voNode.setAttribute(IGNORE_OWNER_VOTES,
							Boolean.toString(votingCondition.getVoteOwnerFilter().isIgnoreOwnerVotes()));
					voNode.setAttribute(IGNORE_NON_OWNER_VOTES,
							Boolean.toString(votingCondition.getVoteOwnerFilter().isIgnoreNonOwnerVotes()));
				}
			}
		}
		
		// Serialise with xmlToString or getDocumentAsString; nothing here writes to disk.
		return doc;
	}

	/**
	 * Returns a copy of gerritWorkflow param object.
	 * 
	 * @param gerritWorkflow object to copy
	 * @return exact copy of workflow object passed in
	 * @throws TransformerFactoryConfigurationError
	 * @throws TransformerException
	 * @throws Exception
	 */
	public static GerritWorkflow clone(GerritWorkflow gerritWorkflow) throws TransformerFactoryConfigurationError, TransformerException, Exception {
		// The compact form is escaped by xmlToString and unescaped by getWorkflow(String), so
		// string values come back unchanged, and schema validation is skipped. Every object in the
		// result is built fresh by the parse, so none is shared with the argument. Values the
		// writer leaves out, such as a false ignoreOwner, come back as the model's defaults.
		Document d = createWorkflowDocument(gerritWorkflow);
		return getWorkflow(xmlToString(d, false), false);
	}
	
	/**
	 * Converts xml Node object to a string.
	 *
	 * @param node xml node to convert
	 * @param pretty flag to pretty print the string
	 * @return string representation of the xml node
	 * @throws TransformerException
	 */
	public static String xmlToString(Node node, boolean pretty) throws TransformerException {
		// DOMSource takes any node, so a whole document or a single subtree can be serialised.
		Source source = new DOMSource(node);
		StringWriter stringWriter = new StringWriter();
		Result result = new StreamResult(stringWriter);
		// A new factory and transformer are made for each call; no state is kept between calls.
		TransformerFactory factory = TransformerFactory.newInstance();
		if (pretty) {
			// indent-number is an attribute of the JDK's built-in transformer factory; a factory
			// that does not recognise it throws IllegalArgumentException, which only the pretty
			// path can reach.
			factory.setAttribute("indent-number", 3);
		}
		Transformer transformer = factory.newTransformer();
		if (pretty) {
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		}
		// Output goes to a StringWriter as characters, so UTF-8 here only names the encoding in
		// the XML declaration the transformer emits; writeToFile then encodes the text as UTF-8 to
		// match.
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		transformer.transform(source, result);
		// getBuffer returns the writer's own buffer; toString below copies it into an immutable
		// string.
		StringBuffer sb = stringWriter.getBuffer();
		
		String xml = sb.toString();
		if (!pretty) {
			// Backslashes and single quotes are escaped only in the compact form, so the XML can
			// sit inside the single-quoted atom of RULES_PL_TEMPLATE, whose reader turns \\ back
			// into \ and \' into '. Each backslash becomes two, and each quote gains one
			// backslash. For example, a\b'c is returned as a\\b\'c. Pretty output is returned
			// unescaped.
			xml = xml.replace("\\", "\\\\").replace("'", "\\'");
		}

		return xml;
	}

	/**
	 * Creates a gerrit workflow file.  Backslashes and single quotes will be escaped
	 * if the pretty flag is set to false.
	 *
	 * @param gerritWorkflow object to write to gerrit workflow file
	 * @param gerritWorkflowFile file to write gerrit workflow to
	 * @param pretty flag to pretty print the workflow xml to file
	 * @throws Exception
	 */
	public static void writeToFile(GerritWorkflow gerritWorkflow, File gerritWorkflowFile, boolean pretty) throws Exception {
		// The document is built before the stream is opened, so a failure while building leaves
		// the file untouched.
		Document doc = createWorkflowDocument(gerritWorkflow);
		// Compact output is escaped for embedding and pretty output is not, so the pretty flag
		// also decides whether the text is ready for the rules.pl template.
		String content = xmlToString(doc, pretty);
		// The file name is compared exactly and case-sensitively, in any directory; for any other
		// name the XML is written as it stands.
		if (gerritWorkflowFile.getName().equals("rules.pl")) {
			// String.replace works on literal text, so backslashes in the escaped XML are copied
			// as they are rather than treated as regex replacement groups.
			content = RULES_PL_TEMPLATE.replace(WORKFLOW_VARIABLE, content);
		}
		// FileOutputStream truncates an existing file, and the text is encoded as UTF-8 regardless
		// of the platform default.
		OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(gerritWorkflowFile), "UTF-8");
		try {
			writer.write(content);
		} finally {
			// Closing the writer flushes its buffer; without it the end of the content could stay
			// unwritten.
			writer.close();
		}
	}

	/**
	 * Utility method for writing file to disk
	 * 
	 * @param content string to write to file
	 * @param uf file to write string to
	 * @throws Exception
	 */
	public static void writeToFile(String content, File uf) throws Exception {
		// Writes the string as given, with no escaping or template wrapping, truncating any
		// existing file and encoding as UTF-8.
		OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(uf), "UTF-8");
		try {
			writer.write(content);
		} finally {
			writer.close();
		}
	}

	/**
	 * Create document object model for xml string passed in.
	 *  
	 * @param xml string to generate DOM from
	 * @param validate flag to perform schema validation if available
	 * @return DOM of xml string passed in
	 * @throws Exception
	 */
	public static Document createDocument(String xml, boolean validate) throws Exception {
		// Reset first so an error recorded by an earlier call is not thrown for this one; without
		// a schema no handler is installed and it stays null.
		parsingException = null;

		// A fresh factory per call; setFeature throws ParserConfigurationException if the
		// underlying parser does not support one of the two features, ending the call before any
		// parsing.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// external entities are never resolved
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder builder = null;

		File schemaFile = null;
		if (validate) {
			// When no schema file comes back, the text is parsed without validation even though
			// validate is true, and no error handler is installed.
			schemaFile = Activator.getDefault().getTemplateSchema();
			if (schemaFile != null) {
				// Namespace awareness is needed for XML Schema validation, so it is turned on only
				// in this path; getWorkflow still finds elements by their qualified tag names
				// either way.
				factory.setNamespaceAware(true);
				factory.setValidating(true);
				factory.setAttribute(JAXP_SCHEMA_LANGUAGE, W3C_XML_SCHEMA);
				factory.setAttribute(JAXP_SCHEMA_SOURCE,
						schemaFile);
			}
		}
		
		builder = factory.newDocumentBuilder();
		if (schemaFile != null) {
			// Errors and fatal errors are recorded and warnings are dropped; each report
			// overwrites the last, so the most recent one is what gets thrown after parsing.
			builder.setErrorHandler(new ErrorHandler() {

				@Override
				public void warning(SAXParseException e) throws SAXException {
				}

				@Override
				public void fatalError(SAXParseException e) throws SAXException {
					parsingException = e; 
				}

				@Override
				public void error(SAXParseException e) throws SAXException {
					parsingException = e; 
				}
			});
		}
		
		InputSource inStream = new InputSource();
		// Text is handed over as characters, so the encoding named in the XML declaration is not
		// used for decoding.
		inStream.setCharacterStream(new StringReader(xml));
		Document d = builder.parse(inStream);
		
		// The document built so far is discarded and the recorded SAXParseException goes to the
		// caller.
		if (parsingException != null) {
			throw parsingException;
		}
		
		return d;
	}

	/**
	 * Get the element node value.  Assumed that this value is located at the tag
	 * last index of the nodeList retrieved by the tagName.
	 *  
	 * @param element xml element to retrieve value from
	 * @param tagName 
	 * @return element node value
	 */
	public static String getNodeValue(Element element, String tagName) {
		// Defaults to the last matching element in document order.
		return getNodeValue(element, tagName, false);
	}

	/**
	 * Get the element node value. If getFirst param is true, then value will be
	 * located at tagName first index of the nodeList retrieved otherwise it is
	 * located at the tagName last index of the nodeList retrieved.
	 *  
	 * @param element xml element to retrieve value from
	 * @param tagName 
	 * @param getFirst flag to get value at start of nodeList 
	 * @return element node value
	 */
	public static String getNodeValue(Element element, String tagName, boolean getFirst) {
		String value = null;
		NodeList nodes = element.getElementsByTagName(tagName);
		// Returns null when no element of that tag exists under the given element, searching all
		// descendants.
		if (nodes != null && nodes.getLength() > 0) {
		   Element node = null;
		   if (getFirst) {
			   node = (Element)nodes.item(0);
		   } else {
			   // Last in document order: with <a>x</a><a>y</a> under the element, this picks the
			   // one holding y.
			   node = (Element)nodes.item(nodes.getLength() - 1);
		   }
		   // Only the first child is read: for <a>x<!--c-->y</a> the result is "x", and when the
		   // first child is an element its node value is null.
		   Node firstChild = node.getFirstChild();
		   if (firstChild != null) {
			   value = firstChild.getNodeValue();
		   } else {
			   // An empty element gives "", so callers can tell it apart from a missing tag, which
			   // gives null.
			   value = "";
		   }
		}
		return value; 
	}
	
	/**
	 * Returns a string representation of the xml document passed in. Indentation 
	 * will be retained in the string.
	 *  
	 * @param doc xml document to convert to string
	 * @return string representation of xml document passed in.
	 * @throws TransformerFactoryConfigurationError
	 * @throws TransformerException
	 */
	public static String getDocumentAsString(Document doc) throws TransformerFactoryConfigurationError, TransformerException {
		// Unlike xmlToString, no indent amount or encoding property is set and nothing is escaped,
		// so the result is ready for display but not for the rules.pl template.
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		StreamResult result = new StreamResult(new StringWriter());
		DOMSource source = new DOMSource(doc);
		transformer.transform(source, result);
		// The StreamResult holds the StringWriter created above, so toString returns everything
		// the transformer wrote.
		String xmlString = result.getWriter().toString();
		return xmlString;
	}

	/**
	 * Create document object model for xml file passed in.
	 *  
	 * @param xmlFile file to generate DOM from
	 * @param validate flag to perform schema validation if available
	 * @return DOM of xml file passed in
	 * @throws Exception
	 */
	public static Document createDocument(File xmlFile, boolean validate) throws Exception {
		// The file is decoded as UTF-8 by readFile before parsing; validation and error handling
		// are those of the string overload.
		return createDocument(readFile(xmlFile), validate);
	}
	
	/**
	 * Create empty xml document.
	 * @return empty xml document
	 * @throws ParserConfigurationException
	 */
	private static Document createEmptyDocument() throws ParserConfigurationException {
		// A default factory without namespace awareness; documents made here are only filled by
		// createWorkflowDocument and serialised, never parsed.
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		Document doc = builder.newDocument();
		return doc;
	}
	
	/**
	 * Create an xml element.  Character escape mapping will also be used when appropriate. 
	 * If value is null, element will be created with no value and corresponding end node.
	 *  
	 * @param doc owner document of the xml element 
	 * @param parentNode parent node to add the new xml element to
	 * @param key xml element tag 
	 * @param value xml element value
	 * @return xml element created
	 */
	private static Element addElement(Document doc, Node parentNode, String key, String value) {
		// The element is appended to its parent before any text is added; the caller sets
		// attributes on the returned element afterwards.
		Element element = doc.createElement(key);
		parentNode.appendChild(element);
		if (value != null) {
			// Text is stored unescaped in the DOM; the serialiser escapes characters such as & and
			// < when writing.
			Text text = doc.createTextNode(value);
			element.appendChild(text);
		}
		return element;
	}

	/**
	 * Reads the whole file into memory as UTF-8, 1024 characters at a time, until read returns -1.
	 */
	public static String readFile(File file) throws IOException {
		StringBuffer fileData = new StringBuffer(1024);
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
		char[] buf = new char[1024];
		int numRead=0;
		while((numRead = reader.read(buf)) != -1){
			fileData.append(buf, 0, numRead);
		}
		// The reader is closed only after the loop completes normally; closing it closes the
		// underlying file stream too.
		reader.close();
		return fileData.toString();
	}

	/**
	 * No charset is given, so bytes are decoded with the platform default charset, unlike the File
	 * overload, which uses UTF-8.
	 */
	public static String readFile(InputStream fileInputStream) throws IOException {
		StringBuffer fileData = new StringBuffer(1024);
		BufferedReader reader = new BufferedReader(new InputStreamReader(fileInputStream), 1024);
		char[] buf = new char[1024];
		int numRead=0;
		while((numRead = reader.read(buf)) != -1){
			fileData.append(buf, 0, numRead);
		}
		// Closing the reader also closes the stream the caller passed in, so it cannot be read
		// again afterwards.
		reader.close();
		return fileData.toString();
	}

}
