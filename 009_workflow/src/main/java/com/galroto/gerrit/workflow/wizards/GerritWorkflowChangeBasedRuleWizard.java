/*
 * Collects the settings for a change-based submit rule from one main page and, on finish, looks up
 * the referenced change on the Gerrit site through the Mylyn Gerrit connector. performFinish
 * copies the page's values into fields, turns blank action strings into null, and fetches the
 * change under a busy cursor. If the fetch fails, it logs the error, shows a message on the page
 * and returns false, so the wizard stays open. The caller reads the results through the getters
 * after a successful finish.
 */
package com.galroto.gerrit.workflow.wizards;

import com.galroto.gerrit.Activator;
import com.galroto.gerrit.GerritSite;
import com.galroto.gerrit.mylyn.MylynGerritConnector;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.mylyn.internal.gerrit.core.client.GerritChange;
import org.eclipse.mylyn.internal.gerrit.core.client.GerritClient;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;

public class GerritWorkflowChangeBasedRuleWizard extends Wizard {

	private GerritSite gerritSite;
	private GerritWorkflowChangeBasedRuleWizardMainPage mainPage;
	private WizardDialog wizardDialog;
	private GerritChange gerritChange;
	private String displayName;
	private String actionIfSatisfied;
	private String actionIfNotSatisfied;
	private boolean copyVotingDetails;
	private boolean copyCommitAndChangeDetails;
	private boolean copyCommitStats;
	private boolean copyUserAndGroupDetails;
	/**
	 * Set by the busy-cursor runnable, because Runnable.run cannot throw checked exceptions; it is
	 * checked right after that runnable returns.
	 */
	private Exception exception;

	/**
	 * @param gerritSite
	 *
	 */
	public GerritWorkflowChangeBasedRuleWizard(GerritSite gerritSite) {
		this.gerritSite = gerritSite;
		setWindowTitle("Add Change-Based Submit Rule");
	}

	/**
	 * @see org.eclipse.jface.wizard.IWizard#addPages()
	 */
	public void addPages() {
		mainPage = new GerritWorkflowChangeBasedRuleWizardMainPage();
		addPage(mainPage);
	}

	/**
	 * @see org.eclipse.jface.wizard.Wizard#performFinish()
	 */
	public boolean performFinish() {
		// Clearing the old error and exception first means an earlier failed attempt cannot make
		// this one fail.
		mainPage.setErrorMessage(null);
		exception = null;

		displayName = mainPage.getDisplayName();
		// An empty action string becomes null, so callers can test for null alone.
		if (mainPage.getActionIfSatisfied().length() > 0) {
			actionIfSatisfied = mainPage.getActionIfSatisfied();
		} else {
			actionIfSatisfied = null;
		}
		if (mainPage.getActionIfNotSatisfied().length() > 0) {
			actionIfNotSatisfied = mainPage.getActionIfNotSatisfied();
		} else {
			actionIfNotSatisfied = null;
		}
		copyVotingDetails = mainPage.isCopyVotingDetails();
		copyCommitAndChangeDetails = mainPage.isCopyCommitAndChangeDetails();
		copyCommitStats = mainPage.isCopyCommitStats();
		copyUserAndGroupDetails = mainPage.isCopyUserAndGroupDetails();

		// showWhile runs the task synchronously on the calling thread, so gerritChange and
		// exception are already set when it returns.
		BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
			@SuppressWarnings("deprecation")
			public void run() {
				try {
					MylynGerritConnector gerritConnector = (MylynGerritConnector) Activator
							.getGerritConnector("com.galroto.gerrit.mylyn.MylynGerritConnector");
					GerritClient gerritClient = gerritConnector
							.getGerritClient(gerritSite.getSiteUrl(),
									gerritSite.getSourceForgeSite());
					// gerritChange is not reset beforehand, so after a failed attempt it still
					// holds any change from an earlier successful one.
					gerritChange = gerritClient.getChange(
							mainPage.getChangeId(), new NullProgressMonitor());
				} catch (Exception e) {
					exception = e;
				}
			}
		});
		if (exception != null) {
			com.galroto.desktop.Activator.handleError(exception);
			mainPage.setErrorMessage("Unable to retrieve change "
					+ mainPage.getChangeId()
					+ ".  See error log for details.");
		}

		// False keeps the wizard open, so the user can correct the change id and try again.
		return exception == null ? true : false;
	}

	/**
	 * finish and close the wizard
	 */
	public void finishAndClose() {
		// setWizardDialog must be called first, or closing the dialog throws a
		// NullPointerException; the dialog closes only after a successful finish.
		if (performFinish()) {
			wizardDialog.close();
		}
	}

	/**
	 * set the wizard dialog
	 *
	 * @param wizardDialog
	 */
	public void setWizardDialog(WizardDialog wizardDialog) {
		this.wizardDialog = wizardDialog;
	}

	/**
	 * @return the gerritSite
	 */
	public GerritSite getGerritSite() {
		return gerritSite;
	}

	/**
	 * @return the gerritChange
	 */
	public GerritChange getGerritChange() {
		return gerritChange;
	}

	/**
	 * @return the displayName
	 */
	public String getDisplayName() {
		return displayName;
	}

	/**
	 * @return the actionIfSatisfied
	 */
	public String getActionIfSatisfied() {
		return actionIfSatisfied;
	}

	/**
	 * @return the actionIfNotSatisfied
	 */
	public String getActionIfNotSatisfied() {
		return actionIfNotSatisfied;
	}

	/**
	 * @return the copyVotingDetails
	 */
	public boolean isCopyVotingDetails() {
		return copyVotingDetails;
	}

	/**
	 * @return the copyCommitAndChangeDetails
	 */
	public boolean isCopyCommitAndChangeDetails() {
		return copyCommitAndChangeDetails;
	}

	/**
	 * @return the copyCommitStats
	 */
	public boolean isCopyCommitStats() {
		return copyCommitStats;
	}

	/**
	 * @return the copyUserAndGroupDetails
	 */
	public boolean isCopyUserAndGroupDetails() {
		return copyUserAndGroupDetails;
	}
}
