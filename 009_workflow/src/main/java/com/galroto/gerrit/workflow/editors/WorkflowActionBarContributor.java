package com.galroto.gerrit.workflow.editors;

import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.part.MultiPageEditorActionBarContributor;

/**
 * Contributes no per-page actions; switching pages leaves the action bars as they are.
 */
public class WorkflowActionBarContributor extends MultiPageEditorActionBarContributor {

	@Override
	public void setActivePage(IEditorPart activeEditor) {		
		// intentionally does nothing when the active page changes
	}

}
