/*
 * Turns a parsed GerritWorkflow into the RuleResults that decide whether a change may be
 * submitted. Each submit rule is converted to a RuleResult, and only the results for the first
 * action in a fixed priority order that has any match are kept. Optional Code-Review and Verified
 * entries are then added.
 */
package com.galroto.gerrit.workflow;

import com.galroto.gerrit.jaxb.GerritWorkflow;
import com.galroto.gerrit.workflow.rule.RuleResult;
import com.galroto.gerrit.workflow.rule.RuleResult.Action;
import com.galroto.gerrit.workflow.rule.RuleResultUtil;
import com.galroto.gerrit.workflow.rule.SubmitRuleConverter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

public final class Engine {
    /**
     * Priority order for the loop below: for example, a single IMPOSSIBLE result hides every BLOCK
     * and ALLOW result.
     */
    private static final ImmutableList<Action> ORDERED_ACTIONS = ImmutableList
            .of(Action.IMPOSSIBLE, Action.BLOCK, Action.ALLOW, Action.IGNORED_CANDIDATE);

    public static List<RuleResult> processWorkflow(GerritWorkflow gw, SubmitRuleConverter submitRuleConverter) {
        List<RuleResult> rules = Lists.newArrayList();
        // A workflow with no submit rules can never be submitted.
        if (gw.getSubmitRule().isEmpty()) {
            rules.add(RuleResultUtil.createRuleResult("Rules-To-Be-Present-To-Submit", Action.IMPOSSIBLE));
            return rules;
        }
        // Copying the lazy transformed view into a list converts each rule once, not again on
        // every filter call in the loop.
        List<RuleResult> toFilter = Lists.newArrayList(Iterables.transform(gw.getSubmitRule(), submitRuleConverter));
        for (Action action : ORDERED_ACTIONS) {
            Collection<RuleResult> filtered = RuleResultUtil.filter(toFilter, action);
            if (!filtered.isEmpty()) {
                rules.addAll(filtered);
                break;
            }
        }
        // The list is still empty only when no converted rule matched any of the four ordered
        // actions.
        if (rules.isEmpty()) {
            rules.add(RuleResultUtil.createRuleResult("Matching-Rule-With-Block-Or-Allow-To-Submit",
                    Action.IMPOSSIBLE));
        } else {
            // MAY entries are added whenever some rule was kept, even if the kept action is BLOCK
            // or IMPOSSIBLE.
            if (gw.isEnableCodeReview()) {
                rules.add(RuleResultUtil.createRuleResult("Code-Review", Action.MAY));
            }
            if (gw.isEnableVerification()) {
                rules.add(RuleResultUtil.createRuleResult("Verified", Action.MAY));
            }
        }
        return rules;
    }

    private Engine() {
    }
}
