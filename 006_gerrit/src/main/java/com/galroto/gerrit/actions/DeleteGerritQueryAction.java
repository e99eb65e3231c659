/*
 * Deletes the selected custom Gerrit queries at once. selectionChanged keeps the structured
 * selection, or an empty one otherwise, and enables the action only when no selected query is a
 * built-in one. run calls discard on each selected GerritQuerySite, then refreshes each distinct
 * parent once, both in the model and in the view.
 */
package com.galroto.gerrit.actions;

import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.views.GalroToSiteView;
import com.galroto.gerrit.GerritQuerySite;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IActionDelegate;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Deletes one or more Gerrit queries immediately (i.e. no confirmation dialog
 * will be shown).
 */
public class DeleteGerritQueryAction extends Action implements
	IObjectActionDelegate, IActionDelegate {

    /**
     * The currently selected object.
     */
    StructuredSelection currentSelection = StructuredSelection.EMPTY;

    public void run(IAction action) {
	IStructuredSelection selection = currentSelection;
	List<IGalroToSite> parents = new ArrayList<IGalroToSite>();
	for (Iterator<Object> iter = selection.iterator(); iter.hasNext();) {
	    Object selectedItem = iter.next();
	    if (selectedItem instanceof GerritQuerySite) {
		GerritQuerySite querySite = (GerritQuerySite) selectedItem;
		// Parents are deduplicated with contains, so a node that loses several queries is
		// refreshed only once.
		if (!parents.contains(querySite.getParent())) {
		    parents.add(querySite.getParent());
		}
		querySite.discard();

	    }
	}
	// Without an open view no parent is refreshed, although the queries were already discarded.
	if (GalroToSiteView.getView() != null) {
	    for (IGalroToSite siteParent : parents) {
		siteParent.refresh();
		GalroToSiteView.getView().refresh(siteParent);
	    }
	}
    }

    public void selectionChanged(IAction action, ISelection selection) {
	currentSelection = selection instanceof StructuredSelection ? (StructuredSelection) selection
		: StructuredSelection.EMPTY;
	if (action != null) {
	    action.setEnabled(isEnabledForSelection());
	}
    }

    public void setActivePart(IAction action, IWorkbenchPart targetPart) {
	action.isEnabled();
    }

    /**
     * Objects that are not query sites are ignored, so an empty or unrelated selection still
     * enables the action.
     */
    private boolean isEnabledForSelection() {
	if (currentSelection == null) {
	    return false;
	} else {
	    Object[] objects = currentSelection.toArray();
	    for (Object selectedObject : objects) {
		if (selectedObject instanceof GerritQuerySite) {
		    GerritQuerySite querySite = (GerritQuerySite) selectedObject;
		    if (!querySite.isCustomQuery()) {
			// we only handle custom queries
			return false;
		    }
		}
	    }
	}
	return true;
    }

}
