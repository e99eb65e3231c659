/*
 * Helpers over RuleResult: building a result from a label and action, and selecting the results
 * that carry one given action.
 */
package com.galroto.gerrit.workflow.rule;

import com.galroto.gerrit.workflow.rule.RuleResult.Action;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import java.util.Collection;
import java.util.List;

public class RuleResultUtil {

	public static Collection<RuleResult> filter(final List<RuleResult> results, final RuleResult.Action action){
		// Collections2.filter returns a live view over the list rather than a copy, so later
		// changes to the list show through.
		return Collections2.filter(results, new ActionPredicate(action));
	}

	public static RuleResult createRuleResult(final String label, final Action action){
		return new RuleResult(label, action);
	}
	
	private static class ActionPredicate implements Predicate<RuleResult> {

		private final RuleResult.Action action;

		public ActionPredicate(final Action action) {
			this.action = action;
		}

		@Override
		public boolean apply(final RuleResult input) {
			// Enum equality; a result whose action is null throws here.
			return input.getAction().equals(action);
		}

	}
	
	
}
