package com.galroto.gerrit.workflow.wizards;

import com.galroto.ee.webclient.SoapClient;
import com.galroto.gerrit.Activator;
import com.galroto.gerrit.GerritSite;
import com.galroto.gerrit.mylyn.MylynGerritConnector;
import com.galroto.gerrit.workflow.RuleTester;
import com.galroto.gerrit.workflow.model.GerritWorkflow;
import com.galroto.gerrit.workflow.rest.GerritRestClient;
import com.galroto.gerrit.workflow.rule.RuleResult;

import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.mylyn.internal.gerrit.core.client.GerritChange;
import org.eclipse.mylyn.internal.gerrit.core.client.GerritClient;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;

/**
 * Gerrit workflow rule test wizard.
 */
public class GerritWorkflowRuleTestWizard extends Wizard {

	// The Gerrit site.
	private GerritSite gerritSite;
	
	// The workflow file content.
	private GerritWorkflow workflow;
	
	// Gerrit change to test against.
	private GerritChange gerritChange;
	
	// The change ID of the last change tested.
	private String changeId;
	
	// A problem occurred while retrieving change.
	private Exception exception;
	
	// Errors occurred while retrieving user groups.
	private List<String> groupRetrievalErrors;
		
    // Wizard pages
    private GerritWorkflowRuleTestWizardMainPage mainPage;
	
	/**
	 * Constructor.
	 * 
	 * @param gerritSite A Gerrit site.
	 * @param workflow The workflow to test.
	 */
	public GerritWorkflowRuleTestWizard(GerritSite gerritSite, GerritWorkflow workflow) {
		this.gerritSite = gerritSite;
		this.workflow = workflow;
		setWindowTitle("Test Submit Rules");
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.wizard.Wizard#addPages()
	 */
	public void addPages() {
		mainPage = new GerritWorkflowRuleTestWizardMainPage();
		addPage(mainPage);
    }

	/* (non-Javadoc)
	 * @see org.eclipse.jface.wizard.Wizard#performFinish()
	 */
	public boolean performFinish() {
		
		// Don't retrieve the change from the server if the change ID hasn't changed.
		if (mainPage.getChangeId().equals(changeId)) {
			return true;
		}
		
		// Clear
		groupRetrievalErrors = null;
		exception = null;
		mainPage.setErrorMessage(null);

		// Try to retrieve the Gerrit change to test automation rules against.
		BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
		
			public void run() {
				try {
					
					changeId = mainPage.getChangeId();
					
					// Retrieve the change from the server.
					MylynGerritConnector gerritConnector = (MylynGerritConnector) Activator.getGerritConnector("com.galroto.gerrit.mylyn.MylynGerritConnector");
					GerritClient gerritClient = gerritConnector.getGerritClient(gerritSite.getSiteUrl(), gerritSite.getSourceForgeSite());
					gerritChange = gerritClient.getChange(changeId, new NullProgressMonitor());
					
					// Now test the workflow rules against the change.
					RuleTester ruleTester = new RuleTester(workflow, 
							gerritChange, 
							SoapClient.getSoapClient(gerritSite.getSourceForgeSite()), 
							gerritSite.getProjectId(),
							GerritRestClient.getClient(
									com.galroto.gerrit.workflow.Activator.getPlatformProxy(gerritSite.getSiteUrl()),
									gerritSite.getSiteUrl(),
									gerritSite.getSourceForgeSite().getUser(),
									gerritSite.getSourceForgeSite().getPassword()));
					List<RuleResult> ruleResults = ruleTester.getRuleResults();
					RuleResult[] ruleResultArray = new RuleResult[ruleResults.size()];
					ruleResults.toArray(ruleResultArray);
					
					// Check whether any groups could not be retrieved.
					groupRetrievalErrors = ruleTester.getGroupRetrievalErrors();
					if (groupRetrievalErrors != null && groupRetrievalErrors.size() > 0) {
						StringBuffer groupRetrievalErrorMessage = new StringBuffer();
						for (String groupRetrievalError : groupRetrievalErrors) {
							if (groupRetrievalErrorMessage.length() > 0) {
								groupRetrievalErrorMessage.append("\n\n");
							}
							groupRetrievalErrorMessage.append(groupRetrievalError);
						}
						// The warning is shown before the results are set, and the results are
						// still shown afterwards.
						MessageDialog.openWarning(getShell(), "Test Submit Rules", 
								"Test may not be accurate as it was not possible to determine all the groups to which one or more user belongs.\n\n"
								+ groupRetrievalErrorMessage.toString());
					}
					
					// Present results to the user.
					mainPage.setRuleResults(ruleResultArray);
					
				} catch (Exception e) {
					exception = e;
					changeId = null;
				}
			}
			
		});

		if (exception != null) {
			com.galroto.desktop.Activator.handleError(exception);
			mainPage.setErrorMessage("Unable to retrieve change " + mainPage.getChangeId() + ". "
					+ " See error log for details.");
		}
		
		// Returning false keeps the wizard open to show the results. Finishing again with the same
		// ID closes it.
		return false;
	}
	
	/**
	 * Get the Gerrit site.
	 * 
	 * @return the Gerrit site.
	 */
	public GerritSite getGerritSite() {
		return gerritSite;
	}
}
