/*
 * A wizard that defines review rules from one of three sources chosen on the main page: the main
 * page alone, a repository page, or an existing change. getNextPage and canFinish both branch on
 * that choice, sending the user to the matching page and checking only that page. performFinish
 * copies the results into fields that callers read through the getters afterwards. In the
 * change-based case it fetches the change under a busy cursor and fills a new submit rule from it
 * before adding the rule to the workflow. A failure is kept in a field, shown on two pages, and
 * makes finishing return false.
 */
package com.galroto.gerrit.workflow.wizards;

import com.galroto.ee.GerritRepositorySite;
import com.galroto.ee.webclient.SoapClient;
import com.galroto.gerrit.GerritSite;
import com.galroto.gerrit.mylyn.MylynGerritConnector;
import com.galroto.gerrit.workflow.editors.WorkflowSubmitRulesEditorPage;
import com.galroto.gerrit.workflow.model.GerritWorkflow;
import com.galroto.gerrit.workflow.model.SubmitRule;

import java.io.File;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.mylyn.internal.gerrit.core.client.GerritChange;
import org.eclipse.mylyn.internal.gerrit.core.client.GerritClient;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;

public class GerritWorkflowWizard extends Wizard {

	private GerritWorkflowWizardMainPage mainPage;
	private GerritWorkflowWizardRepositoryPage repositoryPage;
	private GerritWorkflowChangeBasedRuleWizardMainPage changeBasedRulePage;
	private GerritSite gerritSite;
	private GerritRepositorySite gerritRepositorySite;
	private GerritWorkflow workflow;
	private File file;
	private String user;
	private String password;
	private String url;
	/**
	 * Needs to be set through setWizardDialog before finishAndClose is called, because that method
	 * closes it.
	 */
	private WizardDialog wizardDialog;
	private boolean changeBased;
	/**
	 * A field rather than a local, so the anonymous runnable can record a failure; it is cleared
	 * at the start of each finish attempt.
	 */
	private Exception exception;

	public GerritWorkflowWizard(GerritSite gerritSite, GerritRepositorySite gerritRepositorySite) {
		this.gerritSite = gerritSite;
		this.gerritRepositorySite = gerritRepositorySite;
		setWindowTitle("Define Gerrit Review Rules");
	}

	public void addPages() {
		mainPage = new GerritWorkflowWizardMainPage();
		addPage(mainPage);
		repositoryPage = new GerritWorkflowWizardRepositoryPage();
		addPage(repositoryPage);
		changeBasedRulePage = new GerritWorkflowChangeBasedRuleWizardMainPage();
		addPage(changeBasedRulePage);
	}

	/**
	 * Only the main page has a successor, chosen by its load option; the repository and change
	 * pages end the wizard, and the main page does too when neither option is selected.
	 */
	public IWizardPage getNextPage(IWizardPage page) {
		if (page == mainPage) {
			if (mainPage.isLoadFromRepository()) {
				return repositoryPage;
			} else if (mainPage.isLoadFromChange()) {
				return changeBasedRulePage;
			}
		}
		return null;
	}

	public boolean performFinish() {
		// Clears the error state and messages left by an earlier failed attempt, so a retry starts
		// fresh.
		exception = null;
		mainPage.setErrorMessage(null);
		changeBasedRulePage.setErrorMessage(null);
		workflow = mainPage.getWorkflow();
		file = mainPage.getFile();
		changeBased = mainPage.isLoadFromChange();
		if (mainPage.isLoadFromRepository()) {
			gerritRepositorySite = repositoryPage.getSelectedRepositorySite();
			user = repositoryPage.getUser();
			password = repositoryPage.getPassword();
			url = repositoryPage.getUrl();
		} else if (mainPage.isLoadFromChange()) {
			SubmitRule submitRule = new SubmitRule();
			submitRule.setDisplayName(changeBasedRulePage.getDisplayName());
			// An empty action string leaves the submit rule's own value for that action unchanged.
			if (changeBasedRulePage.getActionIfSatisfied().length() > 0) {
				submitRule.setActionIfSatisfied(changeBasedRulePage
						.getActionIfSatisfied());
			}
			if (changeBasedRulePage.getActionIfNotSatisfied().length() > 0) {
				submitRule.setActionIfNotSatisfied(changeBasedRulePage
						.getActionIfNotSatisfied());
			}
			final SoapClient soapClient = SoapClient.getSoapClient(gerritSite
					.getSourceForgeSite());
			// BusyIndicator runs the runnable on the calling thread and returns when it finishes,
			// so the filters are set on submitRule before it is added to the workflow.
			BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
				@SuppressWarnings("restriction")
				public void run() {
					try {
						MylynGerritConnector gerritConnector = (MylynGerritConnector) com.galroto.gerrit.Activator
								.getGerritConnector(MylynGerritConnector.class
										.getName());
						GerritClient gerritClient = gerritConnector
								.getGerritClient(
										gerritSite.getSiteUrl(),
										gerritSite.getSourceForgeSite());
						GerritChange gerritChange = gerritClient.getChange(
								changeBasedRulePage.getChangeId(),
								new NullProgressMonitor());
						// The four copy flags from the change page decide which details of the
						// fetched change are turned into filters on the rule.
						WorkflowSubmitRulesEditorPage.setFilters(submitRule,
								gerritChange, soapClient, gerritSite
										.getProjectId(),
								changeBasedRulePage.isCopyVotingDetails(),
								changeBasedRulePage
										.isCopyCommitAndChangeDetails(),
								changeBasedRulePage.isCopyCommitStats(),
								changeBasedRulePage.isCopyUserAndGroupDetails());
					} catch (Exception e) {
						exception = e;
					}
				}
			});
			workflow.addSubmitRule(submitRule);
		}
		// The message is set on both the main page and the change page, so it shows whichever page
		// is current.
		if (exception != null) {
			com.galroto.desktop.Activator.handleError(exception);
			String errorMessage = "Unable to retrieve change "
					+ changeBasedRulePage.getChangeId()
					+ ".  See error log for details.";
			mainPage.setErrorMessage(errorMessage);
			changeBasedRulePage.setErrorMessage(errorMessage);
		}
		// Returning false keeps the wizard open; a null workflow from the main page blocks
		// finishing too.
		if (workflow == null || exception != null) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Lets code outside the dialog's Finish button complete the wizard; the dialog closes only
	 * when finishing succeeds.
	 */
	public void finishAndClose() {
		if (performFinish()) {
			wizardDialog.close();
		}
	}

	/**
	 * Delegates to the page that matches the chosen source, so only that page's input has to be
	 * complete.
	 */
	public boolean canFinish() {
		if (mainPage.isLoadFromRepository()) {
			return repositoryPage.canFinish();
		} else if (mainPage.isLoadFromChange()) {
			return changeBasedRulePage.canFinish();
		} else {
			return mainPage.canFinish();
		}
	}

	public void setWizardDialog(WizardDialog wizardDialog) {
		this.wizardDialog = wizardDialog;
	}

	public GerritSite getGerritSite() {
		return gerritSite;
	}

	public GerritRepositorySite getGerritRepositorySite() {
		return gerritRepositorySite;
	}

	public GerritWorkflow getWorkflow() {
		return workflow;
	}

	public File getFile() {
		return file;
	}

	/**
	 * @return the user
	 */
	public String getUser() {
		return user;
	}

	/**
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * True when the last finish attempt took the change-based path.
	 */
	public boolean isChangeBased() {
		return changeBased;
	}
	
	public GerritWorkflowWizardRepositoryPage getRepositoryPage() {
		return repositoryPage;
	}

}
