/*
 * Turns a parsed workflow into the list of submit results. Each submit rule is converted to a
 * RuleResult, and only the results of the highest-priority action found are kept. A workflow with
 * no rules, or whose converted results carry none of the ranked actions, yields a single
 * IMPOSSIBLE result. When some rule result survives, MAY entries for code review and verification
 * are appended according to the workflow's flags.
 */
package com.galroto.gerrit.workflow;

import com.galroto.gerrit.jaxb.GerritWorkflow;
import com.galroto.gerrit.workflow.rule.RuleResult;
import com.galroto.gerrit.workflow.rule.RuleResultUtil;
import com.galroto.gerrit.workflow.rule.SubmitRuleConverter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

public final class Engine {
    /**
     * The order in which different outcomes are returned, starting from the
     * outcomes with the highest priority.
     */
    private static final ImmutableList<RuleResult.Action> ORDERED_ACTIONS = ImmutableList
            .of(RuleResult.Action.IMPOSSIBLE, RuleResult.Action.BLOCK,
                    RuleResult.Action.ALLOW,
                    RuleResult.Action.IGNORED_CANDIDATE);

    public static List<RuleResult> processWorkflow(final GerritWorkflow gw,
            final SubmitRuleConverter submitRuleConverter) {
        final List<RuleResult> rules = Lists.newArrayList();
        // With no submit rules at all, nothing can permit submission, so the result is a single
        // IMPOSSIBLE entry.
        if (gw.getSubmitRule().isEmpty()) {
            rules.add(RuleResultUtil.createRuleResult(
                    "Rules-To-Be-Present-To-Submit",
                    RuleResult.Action.IMPOSSIBLE));
            return rules;
        }
        // Copying the lazy transformed view into a list runs the converter once per rule, so the
        // loop below filters fixed results instead of converting them again on each pass.
        List<RuleResult> toFilter = Lists.newArrayList(Iterables.transform(
                gw.getSubmitRule(), submitRuleConverter));

        // find any rules with the highest priority exclusive result, if there
        // are no such rules look for the next highest priority exclusive
        // result, etc.
        for (RuleResult.Action action : ORDERED_ACTIONS) {
            final Collection<RuleResult> filtered = RuleResultUtil.filter(
                    toFilter, action);

            // Stops at the first action that has any match. For example, results ALLOW, BLOCK,
            // ALLOW keep only the BLOCK entry, because BLOCK ranks above ALLOW.
            if (!filtered.isEmpty()) {
                rules.addAll(filtered);
                break;
            }
        }

        if (rules.isEmpty()) {
            rules.add(RuleResultUtil.createRuleResult(
                    "Matching-Rule-With-Block-Or-Allow-To-Submit",
                    RuleResult.Action.IMPOSSIBLE));
        } else {
            if (gw.isEnableCodeReview()) {
                rules.add(RuleResultUtil.createRuleResult("Code-Review",
                        RuleResult.Action.MAY));
            }
            if (gw.isEnableVerification()) {
                rules.add(RuleResultUtil.createRuleResult("Verified",
                        RuleResult.Action.MAY));
            }
        }

        return rules;
    }

    private Engine() {
    }
}
