/*
 * Edits the selected custom Gerrit queries one after another. For each one, the wizard is filled
 * from the stored copy that Activator returns. On finish the site is discarded, takes the new
 * title, query string, project id, server URL and repo URL, is stored against its parent container
 * and is refreshed. Parents whose query changed its title are refreshed once after the loop.
 */
package com.galroto.gerrit.actions;

import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.views.GalroToSiteView;
import com.galroto.desktop.wizards.ClosableWizardDialog;
import com.galroto.ee.IGerritQueryContainer;
import com.galroto.gerrit.Activator;
import com.galroto.gerrit.GerritQuerySite;
import com.galroto.gerrit.wizards.GerritQueryWizard;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.actions.ActionDelegate;

public class EditGerritQueryAction extends ActionDelegate {

    private IStructuredSelection currentSelection;

    public void run(IAction action) {
	Object site;
	List<IGalroToSite> parents = new ArrayList<IGalroToSite>();
	for (@SuppressWarnings("unchecked")
	Iterator<Object> iter = currentSelection.iterator(); iter.hasNext();) {
	    site = iter.next();
	    if (!(site instanceof GerritQuerySite)) {
		continue;
	    }
	    GerritQuerySite querySite = (GerritQuerySite) site;
	    GerritQuerySite refreshedQuery = Activator.getDefault().getQuery(
		    querySite);
	    IGerritQueryContainer queryContainer = null;
	    // A parent that is not a query container leaves this null, and null is then passed to the
	    // wizard and to storeQuery.
	    if (querySite.getParent() instanceof IGerritQueryContainer) {
		queryContainer = (IGerritQueryContainer) querySite.getParent();
	    }
	    GerritQueryWizard wizard = new GerritQueryWizard(refreshedQuery,
		    queryContainer);
	    WizardDialog wizardDialog = new ClosableWizardDialog(Display
		    .getDefault().getActiveShell(), wizard);
	    // Cancel ends the whole loop, so later selected queries are left unedited while earlier
	    // finished edits stay stored.
	    if (wizardDialog.open() == Dialog.CANCEL) {
		break;
	    }

	    // Only a changed title puts the parent on the refresh list; other changes are shown by
	    // refreshing the query node itself below.
	    if (!wizard.getQueryTitle().equals(querySite.getText())) {
		if (!parents.contains(querySite.getParent())) {
		    parents.add(querySite.getParent());
		}
	    }

	    // discard runs while the site still holds its old title and settings.
	    querySite.discard();
	    querySite.setText(wizard.getQueryTitle());
	    querySite.setQueryString(wizard.getQueryString());
	    querySite.setProjectId(wizard.getProjectId());
	    querySite.setServerUrl(wizard.getServerUrl());
	    querySite.setRepoUrl(wizard.getRepoUrl());
	    GerritQuerySite.storeQuery(querySite, queryContainer);
	    querySite.refresh();
	    GalroToSiteView.getView().refresh(querySite);
	}

	for (IGalroToSite parent : parents) {
	    parent.refresh();
	    GalroToSiteView.getView().refresh(parent);
	}
    }

    public void selectionChanged(IAction action, ISelection sel) {
	if (sel instanceof IStructuredSelection) {
	    currentSelection = (IStructuredSelection) sel;
	}
	if (action != null) {
	    action.setEnabled(isEnabledForSelection());
	}
    }

    /**
     * Same rule as for deletion: any built-in query in the selection disables the action, and
     * other objects are ignored.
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
