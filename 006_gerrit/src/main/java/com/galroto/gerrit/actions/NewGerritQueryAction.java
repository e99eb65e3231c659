/*
 * Creates a custom Gerrit query under the selected container. run treats the first selected
 * element as an IGerritQueryContainer and opens the wizard with no existing query. On OK it builds
 * a GerritQuerySite from the title and query string, copies the project id, server URL and repo
 * URL, makes the container its parent, stores it and refreshes the container.
 */
package com.galroto.gerrit.actions;

import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.views.GalroToSiteView;
import com.galroto.desktop.wizards.ClosableWizardDialog;
import com.galroto.ee.IGerritQueryContainer;
import com.galroto.gerrit.GerritQuerySite;
import com.galroto.gerrit.wizards.GerritQueryWizard;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IActionDelegate;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Creates a new Gerrit query.
 */
public class NewGerritQueryAction extends Action implements
	IObjectActionDelegate, IActionDelegate {

    /**
     * The currently selected object
     */
    StructuredSelection currentSelection = StructuredSelection.EMPTY;

    public void setActivePart(IAction action, IWorkbenchPart targetPart) {
	action.isEnabled();
    }

    public void run(IAction action) {
	// A first element that is not a query container throws ClassCastException; an empty selection
	// yields null, which reaches the wizard as the container.
	IGerritQueryContainer queryContainer = (IGerritQueryContainer) currentSelection
		.getFirstElement();
	GerritQueryWizard wizard = new GerritQueryWizard(null, queryContainer);
	WizardDialog wizardDialog = new ClosableWizardDialog(Display
		.getDefault().getActiveShell(), wizard);
	// On cancel nothing is created or stored.
	if (wizardDialog.open() == Dialog.OK) {

	    GerritQuerySite querySite = new GerritQuerySite(wizard
		    .getQueryTitle(), wizard.getQueryString());
	    querySite.setProjectId(wizard.getProjectId());
	    querySite.setServerUrl(wizard.getServerUrl());
	    querySite.setRepoUrl(wizard.getRepoUrl());
	    querySite.setParent((IGalroToSite) queryContainer);
	    GerritQuerySite.storeQuery(querySite, queryContainer);
	    GalroToSiteView view = GalroToSiteView.getView();
	    if (view != null) {
		((IGalroToSite) queryContainer).refresh();
		view.refresh(queryContainer);
	    }
	}
    }

    /**
     * Only the selection is kept here; unlike the edit and delete actions, enablement is not
     * updated.
     */
    public void selectionChanged(IAction action, ISelection selection) {
	currentSelection = selection instanceof StructuredSelection ? (StructuredSelection) selection
		: StructuredSelection.EMPTY;
    }

}
