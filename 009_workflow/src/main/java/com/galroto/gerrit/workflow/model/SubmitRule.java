/*
 * Holds one submit rule for the workflow editor: a display name, the action for when its voting
 * conditions are satisfied and for when they are not, a list of voting conditions, and four
 * optional filter objects. The has...Filters checks report whether a filter object exists and has
 * any criterion set, counting -1 bounds, null patterns, empty lists and false flags as unset. The
 * ...AsString methods build comma-separated display text and resolve group entries through the
 * group selection wizard page using the editor input. clone builds a copy by cloning each filter
 * and voting condition.
 */
package com.galroto.gerrit.workflow.model;

import com.galroto.gerrit.workflow.editors.WorkflowEditorInput;
import com.galroto.gerrit.workflow.wizards.GerritWorkflowGroupSelectionWizardMainPage;

import java.util.ArrayList;
import java.util.List;

public class SubmitRule {
	private String displayName;
	/**
	 * The setters store any string without checking it against the ACTION_ constants; null means
	 * no action for that outcome and is left out of getActionsAsString.
	 */
	private String actionIfSatisfied;
	private String actionIfNotSatisfied;
	/**
	 * Starts empty so addVotingCondition works without a prior set; setVotingConditions stores the
	 * caller's list itself, so later add and remove calls change that list, and a null list makes
	 * them throw NullPointerException.
	 */
	private List<VotingCondition> votingConditions = new ArrayList<VotingCondition>();

	/**
	 * Each filter stays null until set; null and an all-unset filter both count as no filter in
	 * the has...Filters checks.
	 */
	private CommitStatsFilter commitStatsFilter;
	private ChangeDetailFilter changeDetailFilter;
	private UserFilter userFilter;
	private CommitDetailFilter commitDetailFilter;

	public static final String ACTION_ALLOW = "allow";
	public static final String ACTION_BLOCK = "block";
	public static final String ACTION_IGNORE = "ignore";
	
	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getActionIfSatisfied() {
		return actionIfSatisfied;
	}

	public void setActionIfSatisfied(String actionIfSatisfied) {
		this.actionIfSatisfied = actionIfSatisfied;
	}

	public String getActionIfNotSatisfied() {
		return actionIfNotSatisfied;
	}

	public void setActionIfNotSatisfied(String actionIfNotSatisfied) {
		this.actionIfNotSatisfied = actionIfNotSatisfied;
	}
	
	/**
	 * Appends each action only if non-null and puts a comma between them only when both exist:
	 * allow and block give "allow if satisfied,block if not satisfied", only block gives "block if
	 * not satisfied", and two nulls give an empty string.
	 */
	public String getActionsAsString() {
		StringBuffer sb = new StringBuffer();
		if (actionIfSatisfied != null)
			sb.append(actionIfSatisfied + " if satisfied");
		if (actionIfNotSatisfied != null) {
			if (sb.length() > 0)
				sb.append(",");
			sb.append(actionIfNotSatisfied + " if not satisfied");
		}
		return sb.toString();
	}

	public List<VotingCondition> getVotingConditions() {
		return votingConditions;
	}

	public void setVotingConditions(List<VotingCondition> votingConditions) {
		this.votingConditions = votingConditions;
	}
	
	public void addVotingCondition(VotingCondition votingCondition) {
		this.votingConditions.add(votingCondition);
	}
	
	public void removeVotingCondition(VotingCondition votingCondition) {
		this.votingConditions.remove(votingCondition);
	}
	
	/**
	 * Writes each condition as its category, then a space and its value unless the value is
	 * VALUE_NONE, then its filter text wrapped in " (" and " )" when it has filters; a category A
	 * with value 2 and a category B with no value give "A 2,B". The editor input is only passed on
	 * to each condition's filter formatting.
	 */
	public String getVotingConditionsAsString(WorkflowEditorInput editorInput) {
		StringBuffer sb = new StringBuffer();
		for (VotingCondition votingCondition : getVotingConditions()) {
			// The comma is added only once something has been written, so the text never starts
			// with one.
			if (sb.length() > 0)
				sb.append(",");
			// VALUE_NONE stands for a condition without a specific value
			if (votingCondition.getValue() != VotingCondition.VALUE_NONE) {
				sb.append(votingCondition.getVotingCategory() + " " + votingCondition.getValue());
			} else {
				sb.append(votingCondition.getVotingCategory());
			}
			if (votingCondition.hasFilters()) {
				sb.append(" (");
				sb.append(votingCondition.getFiltersAsString(editorInput));
				sb.append(" )");
			}
		}
		return sb.toString();
	}
	
	/**
	 * True only when the filter exists and at least one of its six bounds differs from -1, the
	 * value treated as unset here; a filter whose only set bound is maxFilesModified 10 counts as
	 * active.
	 */
	public boolean hasCommitStatsFilters() {
		if (commitStatsFilter != null) {
			if (commitStatsFilter.getMaxFilesModified() == -1 && 
					commitStatsFilter.getMaxLinesDeleted() == -1 &&
					commitStatsFilter.getMaxLinesInserted() == -1 &&
					commitStatsFilter.getMinFilesModified() == -1 &&
					commitStatsFilter.getMinLinesDeleted() == -1 &&
					commitStatsFilter.getMinLinesInserted() == -1) {
				return false;
			} else
				return true;
		} else
			return false;
	}
	
	/**
	 * Active when either pattern is non-null or either owner list has entries; the lists are read
	 * with size() directly, so they must be non-null here.
	 */
	public boolean hasChangeDetailFilters() {
		if (changeDetailFilter != null) {
			if (changeDetailFilter.getBranchPattern() == null && 
					changeDetailFilter.getChangeOwnerGroups().size() <= 0 &&
							changeDetailFilter.getChangeOwners().size() <= 0 &&
							changeDetailFilter.getChangeTopicPattern() == null) {
				return false;
			} else
				return true;
		} else
			return false;
	}
	
	/**
	 * Active when either user list has entries or any of the six ignore flags is true; a new
	 * UserFilter, with empty lists and all flags false, counts as no filter.
	 */
	public boolean hasUserFilters() {
		if (userFilter != null) {
			if (userFilter.getCurrentUserGroups().size() <= 0 && 
					userFilter.getCurrentUsers().size() <= 0 &&
					userFilter.isIgnoreAuthor() == false &&
					userFilter.isIgnoreCommitter() == false &&
					userFilter.isIgnoreNonAuthor() == false &&
					userFilter.isIgnoreNonCommitter() == false &&
					userFilter.isIgnoreOwner() == false &&
					userFilter.isIgnoreNonOwner() == false) {
				return false;
			} else
				return true;
		} else
			return false;
	}
	
	/**
	 * Active when either pattern is non-null or any of the four author and committer lists has
	 * entries; as above, these lists must be non-null.
	 */
	public boolean hasCommitDetailFilters() {
		if (commitDetailFilter != null) {
			if (commitDetailFilter.getAuthorGroups().size() <= 0 && 
					commitDetailFilter.getAuthors().size() <= 0 &&
							commitDetailFilter.getCommitDeltaFilePattern() == null &&
							commitDetailFilter.getCommitMessagePattern() == null &&
							commitDetailFilter.getCommitterGroups().size() <= 0 &&
							commitDetailFilter.getCommitters().size() <= 0) {
				return false;
			} else
				return true;
		} else
			return false;
	}

	public CommitStatsFilter getCommitStatsFilter() {
		return commitStatsFilter;
	}

	public void setCommitStatsFilter(CommitStatsFilter commitStatsFilter) {
		this.commitStatsFilter = commitStatsFilter;
	}

	public ChangeDetailFilter getChangeDetailFilter() {
		return changeDetailFilter;
	}

	public void setChangeDetailFilter(ChangeDetailFilter changeDetailFilter) {
		this.changeDetailFilter = changeDetailFilter;
	}

	public UserFilter getUserFilter() {
		return userFilter;
	}

	public void setUserFilter(UserFilter userFilter) {
		this.userFilter = userFilter;
	}

	public CommitDetailFilter getCommitDetailFilter() {
		return commitDetailFilter;
	}

	public void setCommitDetailFilter(CommitDetailFilter commitDetailFilter) {
		this.commitDetailFilter = commitDetailFilter;
	}
	
	/**
	 * Writes every set criterion in a fixed order: commit stats bounds, change detail, user flags
	 * and lists, then commit detail. List values use the same comma that separates entries, so the
	 * text cannot be split back into entries unambiguously. Returns an empty string when no filter
	 * is set.
	 */
	public String getFiltersAsString(WorkflowEditorInput editorInput) {
		StringBuffer sb = new StringBuffer();
		// Each bound is written only when it is not -1; minLinesInserted 5 and maxFilesModified 3
		// give "minLinesInserted=5,maxFilesModified=3".
		if (commitStatsFilter != null) {
			if (commitStatsFilter.getMinLinesInserted() != -1)
				sb.append("minLinesInserted=" + commitStatsFilter.getMinLinesInserted());
			if (commitStatsFilter.getMaxLinesInserted() != -1) {
				// The length check puts a comma before an entry only when earlier text exists;
				// every later entry follows the same pattern.
				if (sb.length() > 0)
					sb.append(",");
				sb.append("maxLinesInserted=" + commitStatsFilter.getMaxLinesInserted());
			}
			if (commitStatsFilter.getMinLinesDeleted() != -1) {
				if (sb.length() > 0)
					sb.append(",");
				sb.append("minLinesDeleted=" + commitStatsFilter.getMinLinesDeleted());
			}
			if (commitStatsFilter.getMaxLinesDeleted() != -1) {
				if (sb.length() > 0)
					sb.append(",");
				sb.append("maxLinesDeleted=" + commitStatsFilter.getMaxLinesDeleted());
			}
			if (commitStatsFilter.getMinFilesModified() != -1) {
				if (sb.length() > 0)
					sb.append(",");
				sb.append("minFilesModified=" + commitStatsFilter.getMinFilesModified());
			}
			if (commitStatsFilter.getMaxFilesModified() != -1) {
				if (sb.length() > 0)
					sb.append(",");
				sb.append("maxFilesModified=" + commitStatsFilter.getMaxFilesModified());
			}
		}
		if (changeDetailFilter != null) {
			if (changeDetailFilter.getBranchPattern() != null) {
				if (sb.length() > 0)
					sb.append(",");
				sb.append("branchPattern=" + changeDetailFilter.getBranchPattern());
			}
			if (changeDetailFilter.getChangeTopicPattern() != null) {
				if (sb.length() > 0)
					sb.append(",");
				sb.append("changeTopicPattern=" + changeDetailFilter.getChangeTopicPattern());
			}
			if (changeDetailFilter.getChangeOwners() != null && changeDetailFilter.getChangeOwners().size() > 0) {
				if (sb.length() > 0)
					sb.append(",");
				sb.append("changeOwners=");
				// first suppresses the comma before the first value, so owners a and b give
				// "changeOwners=a,b".
				boolean first = true;
				for (String value : changeDetailFilter.getChangeOwners()) {
					if (!first)
						sb.append(",");
					sb.append(value);
					first = false;
				}
			}
			if (changeDetailFilter.getChangeOwnerGroups() != null && changeDetailFilter.getChangeOwnerGroups().size() > 0) {
				if (sb.length() > 0)
					sb.append(",");
				sb.append("changeOwnerGroups=");
				boolean first = true;
				for (String value : changeDetailFilter.getChangeOwnerGroups()) {
					if (!first)
						sb.append(",");
					// Group entries are shown through getFriendlyName with the editor input, as in
					// every group list below, while plain user lists are appended as stored.
					sb.append(GerritWorkflowGroupSelectionWizardMainPage.getFriendlyName(value, editorInput));
					first = false;
				}
			}
		}
		if (userFilter != null) {
			// Each true ignore flag adds its bare name with no value.
			if (userFilter.isIgnoreAuthor()) {
				if (sb.length() > 0)
					sb.append(",");
				sb.append("ignoreAuthor");
			}
			if (userFilter.isIgnoreNonAuthor()) {
				if (sb.length() > 0)
					sb.append(",");
				sb.append("ignoreNonAuthor");
			}
			if (userFilter.isIgnoreCommitter()) {
				if (sb.length() > 0)
					sb.append(",");
				sb.append("ignoreCommitter");
			}
			if (userFilter.isIgnoreNonCommitter()) {
				if (sb.length() > 0)
					sb.append(",");
				sb.append("ignoreNonCommitter");
			}
			if (userFilter.isIgnoreOwner()) {
				if (sb.length() > 0)
					sb.append(",");
				sb.append("ignoreOwner");
			}
			if (userFilter.isIgnoreNonOwner()) {
				if (sb.length() > 0)
					sb.append(",");
				sb.append("ignoreNonOwner");
			}
			if (userFilter.getCurrentUsers() != null && userFilter.getCurrentUsers().size() > 0) {
				if (sb.length() > 0)
					sb.append(",");
				sb.append("currentUsers=");
				boolean first = true;
				for (String value : userFilter.getCurrentUsers()) {
					if (!first)
						sb.append(",");
					sb.append(value);
					first = false;
				}
			}
			if (userFilter.getCurrentUserGroups() != null && userFilter.getCurrentUserGroups().size() > 0) {
				if (sb.length() > 0)
					sb.append(",");
				sb.append("currentUserGroups=");
				boolean first = true;
				for (String value : userFilter.getCurrentUserGroups()) {
					if (!first)
						sb.append(",");
					sb.append(GerritWorkflowGroupSelectionWizardMainPage.getFriendlyName(value, editorInput));
					first = false;
				}
			}
		}
		if (commitDetailFilter != null) {
			if (commitDetailFilter.getCommitMessagePattern() != null) {
				if (sb.length() > 0)
					sb.append(",");
				sb.append("commitMessagePattern=" + commitDetailFilter.getCommitMessagePattern());
			}
			if (commitDetailFilter.getCommitDeltaFilePattern() != null) {
				if (sb.length() > 0)
					sb.append(",");
				sb.append("commitDeltaFilePattern=" + commitDetailFilter.getCommitDeltaFilePattern());
			}
			if (commitDetailFilter.getCommitters() != null && commitDetailFilter.getCommitters().size() > 0) {
				if (sb.length() > 0)
					sb.append(",");
				sb.append("committers=");
				boolean first = true;
				for (String value : commitDetailFilter.getCommitters()) {
					if (!first)
						sb.append(",");
					sb.append(value);
					first = false;
				}
			}
			if (commitDetailFilter.getCommitterGroups() != null && commitDetailFilter.getCommitterGroups().size() > 0) {
				if (sb.length() > 0)
					sb.append(",");
				sb.append("committerGroups=");
				boolean first = true;
				for (String value : commitDetailFilter.getCommitterGroups()) {
					if (!first)
						sb.append(",");
					sb.append(GerritWorkflowGroupSelectionWizardMainPage.getFriendlyName(value, editorInput));
					first = false;
				}
			}
			if (commitDetailFilter.getAuthors() != null && commitDetailFilter.getAuthors().size() > 0) {
				if (sb.length() > 0)
					sb.append(",");
				sb.append("authors=");
				boolean first = true;
				for (String value : commitDetailFilter.getAuthors()) {
					if (!first)
						sb.append(",");
					sb.append(value);
					first = false;
				}
			}
			if (commitDetailFilter.getAuthorGroups() != null && commitDetailFilter.getAuthorGroups().size() > 0) {
				if (sb.length() > 0)
					sb.append(",");
				sb.append("authorGroups=");
				boolean first = true;
				for (String value : commitDetailFilter.getAuthorGroups()) {
					if (!first)
						sb.append(",");
					sb.append(GerritWorkflowGroupSelectionWizardMainPage.getFriendlyName(value, editorInput));
					first = false;
				}
			}
		}
		return sb.toString();
	}
	
	/**
	 * Creates a new rule, copies the strings as they are, and replaces each non-null filter and
	 * every voting condition with its clone; null filters stay null. The copy's condition list is
	 * its own ArrayList, so adding or removing conditions there leaves this rule's list unchanged.
	 */
	public Object clone() throws CloneNotSupportedException {
		SubmitRule submitRule = new SubmitRule();
		submitRule.setActionIfNotSatisfied(actionIfNotSatisfied);
		submitRule.setActionIfSatisfied(actionIfSatisfied);
		submitRule.setDisplayName(displayName);
		if (changeDetailFilter != null)
			submitRule.setChangeDetailFilter((ChangeDetailFilter)changeDetailFilter.clone());
		if (commitDetailFilter != null)
			submitRule.setCommitDetailFilter((CommitDetailFilter)commitDetailFilter.clone());
		if (commitStatsFilter != null)
			submitRule.setCommitStatsFilter((CommitStatsFilter)commitStatsFilter.clone());
		if (userFilter != null)
			submitRule.setUserFilter((UserFilter)userFilter.clone());
		for (VotingCondition votingCondition : votingConditions)
			submitRule.addVotingCondition((VotingCondition)votingCondition.clone());
		return submitRule;
	}
}
