/*
 * Defines a stored value, one per Prolog engine, that builds a Workflow from the change data
 * Gerrit already keeps in that engine's stored values.
 */
package com.galroto.gerrit.workflow;

import com.google.gerrit.reviewdb.client.PatchSetInfo;
import com.google.gerrit.reviewdb.server.ReviewDb;
import com.google.gerrit.rules.PrologEnvironment;
import com.google.gerrit.rules.StoredValue;
import com.google.gerrit.rules.StoredValues;
import com.google.gerrit.server.IdentifiedUser.GenericFactory;
import com.google.gerrit.server.patch.PatchList;
import com.google.gerrit.server.project.ChangeControl;
import com.google.gerrit.server.query.change.ChangeData;
import com.google.inject.util.Providers;
import com.googlecode.prolog_cafe.lang.Prolog;

public class WorkflowStoredValues {
    /**
     * The first get on an engine calls createValue, and later gets on that engine reuse the stored
     * Workflow, so all predicates in one evaluation share its converter.
     */
    public static StoredValue<Workflow> WORKFLOW = new StoredValue<Workflow>() {
        @Override
        protected Workflow createValue(final Prolog engine) {
            PatchList patchList = StoredValues.PATCH_LIST.get(engine);
            PatchSetInfo patchSetInfo = StoredValues.PATCH_SET_INFO.get(engine);
            ChangeControl changeControl = StoredValues.CHANGE_CONTROL.get(engine);
            ReviewDb reviewDb = StoredValues.REVIEW_DB.get(engine);
            ChangeData changeData = StoredValues.CHANGE_DATA.get(engine);
            // The user factory is not one of the stored values, so it is read from the
            // PrologEnvironment held in engine.control. The cast requires the engine's control to
            // be a PrologEnvironment.
            @SuppressWarnings("deprecation")
            PrologEnvironment env = (PrologEnvironment) engine.control;
            GenericFactory userFactory = env.getArgs().getUserFactory();
            // reviewDb is wrapped in a Provider that always returns this instance, because the
            // Workflow constructor takes a Provider.
            Workflow w = new Workflow(patchList, patchSetInfo, changeControl, changeData, Providers.of(reviewDb),
                    userFactory);
            return w;
        }
    };

    private WorkflowStoredValues() {
    }
}
