/*
 * Implements a two-argument Prolog predicate that reads workflow XML from an atom in its first
 * argument and binds its unbound second argument to a submit(...) term. exec fetches the Workflow
 * stored for the engine, unmarshals the XML with that workflow's unmarshaller and runs
 * Engine.processWorkflow with its submit rule converter. processResults and buildTerms then map
 * the results through StructureTermFunction into label(Name, Status(Arg)) terms. A status string
 * carries failures through exec: any value other than IS_OK skips the remaining steps and yields
 * one label whose status is impossible.
 */
package cn;

import com.galroto.gerrit.jaxb.GerritWorkflow;
import com.galroto.gerrit.workflow.Engine;
import com.galroto.gerrit.workflow.Workflow;
import com.galroto.gerrit.workflow.WorkflowStoredValues;
import com.galroto.gerrit.workflow.rule.RuleResult;
import com.galroto.gerrit.workflow.rule.RuleResultUtil;
import com.galroto.gerrit.workflow.xml.GerritWorkflowUnmarshaller;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.googlecode.prolog_cafe.lang.IntegerTerm;
import com.googlecode.prolog_cafe.lang.Operation;
import com.googlecode.prolog_cafe.lang.Predicate;
import com.googlecode.prolog_cafe.lang.Prolog;
import com.googlecode.prolog_cafe.exceptions.PrologException;
import com.googlecode.prolog_cafe.lang.StructureTerm;
import com.googlecode.prolog_cafe.lang.SymbolTerm;
import com.googlecode.prolog_cafe.lang.Term;
import com.googlecode.prolog_cafe.lang.VariableTerm;

import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Workflow predicate that evaluates the workflow rules and reports the submit status to the Gerrit engine.
 */
public class PRED_workflow_2 extends Predicate.P2 {

    /**
     * Internal logging engine.
     */
    private static Logger LOG =  LoggerFactory.getLogger(PRED_workflow_2.class);

    /**
     * Sentinel status meaning every step so far worked; any other status string becomes the label
     * name of the impossible result that exec reports.
     */
    private static final String IS_OK = "OK";
    // Symbol Table Terms
    private static final SymbolTerm LABEL        = SymbolTerm.intern("label", 2);
    private static final SymbolTerm MAY          = SymbolTerm.intern("may", 1);
    private static final SymbolTerm NEED         = SymbolTerm.intern("need", 1);
    private static final SymbolTerm OK           = SymbolTerm.intern("ok", 1);
    private static final SymbolTerm REJECT       = SymbolTerm.intern("reject", 1);
    private static final SymbolTerm IMPOSSIBLE   = SymbolTerm.intern("impossible", 1);
    private static final SymbolTerm USER         = SymbolTerm.intern("user", 1);

    // Mapping from Gerrit action to Prolog key word action
    private static final ImmutableMap<RuleResult.Action, SymbolTerm> ACTION_TERMS =
            new ImmutableMap.Builder<RuleResult.Action, SymbolTerm>()
            .put(RuleResult.Action.IMPOSSIBLE, IMPOSSIBLE)
            .put(RuleResult.Action.BLOCK, REJECT)
            .put(RuleResult.Action.ALLOW, OK)
            .put(RuleResult.Action.IGNORED_CANDIDATE, NEED)
            .build();
    

    
    public PRED_workflow_2(Term a1, Term a2, Operation cont) {
        this.arg1 = a1;
        this.arg2 = a2;
        this.cont = cont;
    }

    /**
     * Returns engine.fail() only for malformed arguments; every later problem is reported through
     * the bound submit term, so the predicate still succeeds when the workflow cannot be
     * evaluated.
     */
    public Operation exec(Prolog engine) throws PrologException {
            engine.cont = this.cont;
            engine.setB0();

            // Make sure that args are valid 
            if(!(arg1.dereference() instanceof SymbolTerm)){
            	return engine.fail();
            }
            // arg2 is tested as given, without dereferencing, and must be the variable object that
            // the bind calls below set.
            if(!(arg2 instanceof VariableTerm)){
            	return engine.fail();
            }
            // ---------------------------------------------------------------------------------
            // Retrieve the submit rules and target destination
            String xml = ((SymbolTerm)arg1.dereference()).toString();
            // These are filled only if the earlier step succeeded; on the failure path workflow
            // can stay null, which getLabelTerm tolerates because getStructureTerm never reads it.
            Optional<GerritWorkflow> ogw = Optional.absent();
            Workflow workflow = null;
            GerritWorkflowUnmarshaller gwu = null;
            String status = IS_OK;
            try {
                // Any RuntimeException from this lookup or from obtaining the unmarshaller becomes
                // a failure status rather than being thrown to Prolog.
                workflow = WorkflowStoredValues.WORKFLOW.get(engine);
                gwu = workflow.getUnmarshaller(); // a schema that cannot load fails its class init (a LinkageError)
            } catch (RuntimeException | LinkageError e) {
                // This text becomes the label name, so the caller sees
                // label('Properly-Configured-Plugin-To-Submit', impossible(user(0))).
                status = "Properly-Configured-Plugin-To-Submit";
                LOG.error("Failed to initialize the prolog engine", e);
            }
            List<RuleResult> results = Lists.newArrayList();
            // ---------------------------------------------------------------------------------
            // Transform the gerrit submit rules into a gerrit object
            if(canProceed(status)) {
                // An absent Optional means the XML did not unmarshal; processWorkflow then never
                // runs and results stays empty.
                ogw = gwu.unmarshal(xml);
                if(!ogw.isPresent()){
                    status = "Valid-Rules-Xml-To-Submit";
                    LOG.error("Failed to load Workflow file:'{}'", xml);
                } else {
                    // ---------------------------------------------------------------------------------
                    // Process the rules to generate results
                    results = Engine.processWorkflow(ogw.get(), workflow.getSubmitRulesCoverter());
                }
            }
            // The submit functor's arity is set to the number of label terms so it matches the
            // argument array; binding through engine.trail lets backtracking undo it.
            if(canProceed(status)) {
                // ---------------------------------------------------------------------------------
                // Match up the result label to each interpreted rule and process as PROLOG objects
                List<StructureTerm> list = processResults(workflow, results, engine);
                // ---------------------------------------------------------------------------------
                // Package all the results up as a PROLOG object
                SymbolTerm submit = SymbolTerm.create("submit", list.size());
                ((VariableTerm)arg2).bind(new StructureTerm(submit, list.toArray(new Term[list.size()])), engine.trail);
            } else {
                // Failure always yields exactly one argument, submit(label(Status,
                // impossible(user(0)))), because impossible is one of the statuses given the fixed
                // user(0).
                SymbolTerm submit = SymbolTerm.create("submit", 1);
                StructureTerm impossible = getLabelTerm(workflow, status, IMPOSSIBLE, engine);
                ((VariableTerm)arg2).bind(new StructureTerm(submit, impossible), engine.trail);
            }
            return engine.cont;
    } // exec(...)

    private boolean canProceed(String status) {
        return IS_OK.equals(status);
    }

    /**
     * Mapping function for each rule result to a Prolog object
     */
    private class StructureTermFunction implements Function<RuleResult, StructureTerm> {

        private final Prolog engine;
        private final Workflow workflow;
        private final SymbolTerm status;

        public StructureTermFunction(final Workflow workflow, final Prolog engine, final SymbolTerm status) {
            this.engine = engine;
            this.status = status;
            this.workflow = workflow;
        }

        @Override
        public StructureTerm apply(RuleResult input) {
            // Under an ok status each result's own label is replaced by '-Submittable-'; for the
            // other statuses the rule's label is kept.
            String label =  OK.equals(status) ? "-Submittable-" : input.getLabel();
            return getLabelTerm(workflow, label, status, engine);
        }
    }

    /**
     * Worked example: results [MAY 'A', ALLOW 'X', BLOCK 'Y'] first give label('A', may(_)); after
     * removal the first remaining result is ALLOW, mapped to ok, so X and Y both become
     * label('-Submittable-', ok(user(0))), three terms in all. The caller's results list is
     * changed in place.
     */
    private List<StructureTerm> processResults(final Workflow workflow, final List<RuleResult> results,
                                               final Prolog engine) {
        List<StructureTerm> terms = Lists.newArrayList();
        Collection<RuleResult> may = RuleResultUtil.filter(results, RuleResult.Action.MAY); 
        // Process all MAY rules
        if(!may.isEmpty()) {
            terms.addAll(buildTerms(workflow, may, engine, MAY));
            // Removal happens after buildTerms has copied the MAY terms into a list, so dropping
            // them from results cannot affect terms already built.
            results.removeAll(may);
        }
        // Assume that the first rule in the list is the desired status label.
        terms.addAll(buildTerms(workflow, results, engine, ACTION_TERMS.get(results.get(0).getAction())));
        return terms;
    }
    
    // Builds a list of Prolog objects for each result
    private List<StructureTerm> buildTerms(final Workflow workflow, final Collection<RuleResult> results,
                                           final Prolog engine, SymbolTerm status) {
        // Iterables.transform is lazy; copying into a new list applies the function to every
        // result immediately, in input order.
        return Lists.newArrayList(Iterables.transform(results, new StructureTermFunction(workflow, engine, status)));
    }

    private StructureTerm getLabelTerm(final Workflow workflow, final String labelString, SymbolTerm st,
                                       final Prolog engine) {
        StructureTerm structureTerm = getStructureTerm(workflow, st, engine);

        // Prepare LABEL Term
        Term[] args = new Term[2];
        args[0] = SymbolTerm.create(labelString);
        args[1] = structureTerm;

        return new StructureTerm(LABEL, args);
    }

    private StructureTerm getStructureTerm(final Workflow workflow, SymbolTerm st, final Prolog engine) {
        // Final statuses are bound to a fixed user(0); all others get a fresh variable
        if(OK.equals(st) || REJECT.equals(st) || IMPOSSIBLE.equals(st)) {
            try {
                // Setup the status
                Term[] args = new Term[1];
                args[0] = new IntegerTerm(0);
                StructureTerm structureTerm = new StructureTerm(st, new StructureTerm(USER, args));
                return structureTerm;
            } catch(Exception e) {
                // If building the fixed form throws, the error is logged and control falls through
                // to the fresh-variable form below, so a term is still returned.
                LOG.error("Failed to create structure term.", e);
            }
        }
        // A new VariableTerm on the engine leaves the status argument unbound, as in need(_) or
        // may(_).
        Term[] args = new Term[1];
        args[0] = new VariableTerm(engine);
        return new StructureTerm(st, args);
    }
}
