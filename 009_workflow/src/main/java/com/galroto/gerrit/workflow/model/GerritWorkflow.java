/*
 * Models one Gerrit submit workflow: its name and description, whether code review and
 * verification are enabled, an ordered list of submit rules, and the repository file names it is
 * tied to. getWarnings checks the rules for two patterns and returns readable text, or null when
 * neither is found. Equality and hash code rest on the name alone, so a workflow needs a name
 * before it is compared or put in a hash collection. getDefaultWorkflow builds a fixed three-rule
 * workflow, and clone copies through WorkflowXmlHelper.
 */
package com.galroto.gerrit.workflow.model;

import com.galroto.desktop.Activator;
import com.galroto.gerrit.workflow.WorkflowXmlHelper;

import java.util.ArrayList;
import java.util.List;

public class GerritWorkflow {

	private String name;
	private String description;
	private boolean enableCodeReview;
	private boolean enableVerification;
	private List<SubmitRule> submitRules = new ArrayList<SubmitRule>();
	/**
	 * Only stored and returned here; the type checks below look at repositoryFileName alone.
	 */
	private String originalRepositoryFileName;
	private String repositoryFileName;
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	
	public boolean isEnableCodeReview() {
		return enableCodeReview;
	}
	public void setEnableCodeReview(boolean enableCodeReview) {
		this.enableCodeReview = enableCodeReview;
	}
	
	public boolean isEnableVerification() {
		return enableVerification;
	}
	public void setEnableVerification(boolean enableVerification) {
		this.enableVerification = enableVerification;
	}
	
	public List<SubmitRule> getSubmitRules() {
		return submitRules;
	}
	public void setSubmitRules(List<SubmitRule> submitRules) {
		this.submitRules = submitRules;
	}
	public void addSubmitRule(SubmitRule submitRule) {
		submitRules.add(submitRule);
	}
	public void removeSubmitRule(SubmitRule submitRule) {
		submitRules.remove(submitRule);
	}
	
	/**
	 * Exact, case-sensitive match: "rules.pl" gives true, while null or "RULES.pl" gives false.
	 */
	public boolean isRulesPlWorkflow() {
		if (repositoryFileName != null &&
				repositoryFileName.equals("rules.pl")) {
			return true;
		}
		return false;
	}
	
	public String getOriginalRepositoryFileName() {
		return originalRepositoryFileName;
	}
	public void setOriginalRepositoryFileName(String originalRepositoryFileName) {
		this.originalRepositoryFileName = originalRepositoryFileName;
	}
	
	public String getRepositoryFileName() {
		return repositoryFileName;
	}
	public void setRepositoryFileName(String repositoryFileName) {
		this.repositoryFileName = repositoryFileName;
	}
	
	/**
	 * Any non-null file name counts, including an empty string.
	 */
	public boolean isRepositoryWorkflow() {
		if (repositoryFileName != null) {
			return true;
		}
		return false;
	}
	
	public String getWarnings() {
		StringBuffer warnings = new StringBuffer();
		
		boolean hasAllow = false;
		// Stops at the first rule that allows in either case; with no rules at all, hasAllow stays
		// false and the first warning is written.
		for (SubmitRule submitRule : submitRules) {
			if ("allow".equals(submitRule.getActionIfSatisfied()) || 
					"allow".equals(submitRule.getActionIfNotSatisfied())) {
				hasAllow = true;
				break;
			}
		}
		if (!hasAllow) {
			warnings.append("Workflow has no submit rule with 'Action if satisfied' or 'Action if not satisfied' " +
					"equal to 'allow'.  This will make it impossible to submit changes.");
		}
		
		// Each rule that blocks when not satisfied yet has no voting conditions adds its own
		// paragraph, separated from earlier text by a blank line.
		for (SubmitRule submitRule : submitRules) {
			if ("block".equals(submitRule.getActionIfNotSatisfied())) {
				if (submitRule.getVotingConditions().isEmpty()) {
					if (warnings.length() > 0) {
						warnings.append("\n\n");
					}
					warnings.append("Submit rule ");
					// Without a display name the message reads "Submit rule has no voting
					// condition..." with no quoted name.
					if (submitRule.getDisplayName() != null) {
						warnings.append("'" + submitRule.getDisplayName() + "' ");
					}
					warnings.append("has no voting condition and 'Action if not satisfied' equal to 'block'.  This " +
							"rule will never apply.");
				}
			}
		}
		
		// Returns null rather than an empty string when both checks pass.
		if (warnings.length() == 0) {
			return null;
		}
		
		return warnings.toString();
	}
	
	/**
	 * Compares only names and calls getName().equals, so the other workflow's name must be
	 * non-null; any other type falls back to identity.
	 */
	public boolean equals (Object compareTo) {
		if (compareTo instanceof GerritWorkflow) {
			return ((GerritWorkflow) compareTo).getName().equals(name);
		} else {
			return super.equals(compareTo);
		}
	}
	
	/**
	 * Matches equals by hashing the name, which must be non-null here.
	 */
	public int hashCode() {
		return name.hashCode();
	}

	/**
	 * Builds a fresh workflow on each call with both flags on and three rules in order: allow on
	 * Code-Review 2 together with Verified 1, block on Code-Review -2, and block on Verified -1.
	 */
	public static GerritWorkflow getDefaultWorkflow() {
		GerritWorkflow workflow = new GerritWorkflow();
		workflow.setName("Default Submit Policy");
		workflow.setDescription("Default Submit Policy");
		workflow.setEnableCodeReview(true);
		workflow.setEnableVerification(true);
		
		SubmitRule plus2CodeReviewAndPlus1VerifiedRule = new SubmitRule();
		plus2CodeReviewAndPlus1VerifiedRule.setDisplayName("Code-Review+2-And-Verified-To-Submit");
		plus2CodeReviewAndPlus1VerifiedRule.setActionIfSatisfied("allow");
		VotingCondition codeReviewAllowVotingCondition = new VotingCondition();
		codeReviewAllowVotingCondition.setVotingCategory("Code-Review");
		codeReviewAllowVotingCondition.setValue(2);
		plus2CodeReviewAndPlus1VerifiedRule.addVotingCondition(codeReviewAllowVotingCondition);
		VotingCondition verifiedAllowVotingCondition = new VotingCondition();
		verifiedAllowVotingCondition.setVotingCategory("Verified");
		verifiedAllowVotingCondition.setValue(1);
		plus2CodeReviewAndPlus1VerifiedRule.addVotingCondition(verifiedAllowVotingCondition);
		workflow.addSubmitRule(plus2CodeReviewAndPlus1VerifiedRule);
		
		SubmitRule minus2CodeReviewRule = new SubmitRule();
		minus2CodeReviewRule.setDisplayName("Code-Review-Veto-Blocks-Submit");
		minus2CodeReviewRule.setActionIfSatisfied("block");
		VotingCondition codeReviewBlockVotingCondition = new VotingCondition();
		codeReviewBlockVotingCondition.setVotingCategory("Code-Review");
		codeReviewBlockVotingCondition.setValue(-2);
		minus2CodeReviewRule.addVotingCondition(codeReviewBlockVotingCondition);
		workflow.addSubmitRule(minus2CodeReviewRule);
		
		SubmitRule minus1VerifiedRule = new SubmitRule();
		minus1VerifiedRule.setDisplayName("Verified-Veto-Blocks-Submit");
		minus1VerifiedRule.setActionIfSatisfied("block");
		VotingCondition verifiedBlockVotingCondition = new VotingCondition();
		verifiedBlockVotingCondition.setVotingCategory("Verified");
		verifiedBlockVotingCondition.setValue(-1);
		minus1VerifiedRule.addVotingCondition(verifiedBlockVotingCondition);
		workflow.addSubmitRule(minus1VerifiedRule);
		
		return workflow;
	}
	
	/**
	 * Copies through WorkflowXmlHelper.clone; if that throws, Activator.handleError gets the
	 * exception, and if no copy results this same object is returned, so callers can test with ==
	 * whether a separate copy was made.
	 */
	public Object clone() throws CloneNotSupportedException {
		GerritWorkflow workflow = null;
		try {
			workflow = WorkflowXmlHelper.clone(this);
		} catch (Exception e) {
			Activator.handleError(e);
		}
		if (workflow == null) {
			workflow = this;
		}
		return workflow;	
	}
}
