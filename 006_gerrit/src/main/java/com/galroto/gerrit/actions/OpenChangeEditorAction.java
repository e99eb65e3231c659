/*
 * Opens the change editor for every selected GerritChangeSite by calling its doubleClick with
 * null, and skips other objects.
 */
package com.galroto.gerrit.actions;

import com.galroto.gerrit.GerritChangeSite;

import java.util.Iterator;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.actions.ActionDelegate;

public class OpenChangeEditorAction extends ActionDelegate {

    private IStructuredSelection fSelection;

    /**
     * Opens the change editor for each selected Gerrit change.
     * 
     * @param action
     */
    public void run(IAction action) {
	Object site;
	for (@SuppressWarnings("unchecked")
	Iterator<Object> iter = fSelection.iterator(); iter.hasNext();) {
	    site = iter.next();
	    if (!(site instanceof GerritChangeSite)) {
		continue;
	    }
	    ((GerritChangeSite) site).doubleClick(null);
	}
    }

    /**
     * Other selection kinds leave the previous selection in place. fSelection is null until a
     * structured selection arrives, and run iterates it.
     */
    public void selectionChanged(IAction action, ISelection sel) {
	if (sel instanceof IStructuredSelection) {
	    fSelection = (IStructuredSelection) sel;
	}
    }
}
