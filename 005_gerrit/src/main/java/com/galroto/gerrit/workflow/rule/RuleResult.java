package com.galroto.gerrit.workflow.rule;

import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;

/**
 * Holds evaluation result of a GerritWorkflow.SubmitRule.
 */
public class RuleResult {
	
	/**
	 * Action resulting from the evaluation of a rule.
	 */
	public enum Action {

		// ignore rule
		IGNORE,
 
		/**
		 * The rule is ignored now, but would allow if the outcome of its
		 * voting conditions changed.
		 */
		IGNORED_CANDIDATE,

		// allow rule
		ALLOW,
		
		// block rule
		BLOCK,

		MAY,

		IMPOSSIBLE;
		
		/**
		 * Null or empty means IGNORE. Otherwise the name is upper-cased, so case does not matter,
		 * and an unknown name throws IllegalArgumentException.
		 */
		public static Action parse(final String str) {		
			if (Strings.isNullOrEmpty(str)){
				return IGNORE;
			}
			return valueOf(str.toUpperCase());
		}		
		
	}
	
	private final Action action;
	private final String label;
	
	
	/**
	 * Label and action are stored as given, with no null check.
	 */
	public RuleResult(final String label, final Action action) {
		this.action = action;
		this.label = label;
	}
	
	public String getLabel() {
		return label;
	}	
	
	public Action getAction() {
		return action;
	}
	
	@Override
	public String toString() {
		return MoreObjects.toStringHelper(getClass())
				.add("Label", getLabel())
				.add("Action", getAction())
				.toString();
	}
	
	/**
	 * Same mapping as Action.parse.
	 */
	public static Action parse(final String str) {		
		if (Strings.isNullOrEmpty(str)){
			return Action.IGNORE;
		}
		return Action.valueOf(str.toUpperCase());
	}

}
