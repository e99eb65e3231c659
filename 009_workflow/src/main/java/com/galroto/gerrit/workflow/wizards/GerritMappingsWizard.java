/*
 * Hosts one page that gathers credentials, a push URL, mapping XML and a repository site, and
 * copies them into fields at finish for the caller to read. finishAndClose lets code outside the
 * Finish button complete the wizard by copying the values, marking it closed and closing the
 * dialog given through setWizardDialog. After that, getStartingPage returns null. The exception
 * field is only a holder that callers set and read.
 */
package com.galroto.gerrit.workflow.wizards;

import com.galroto.ee.GitRepositorySite;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;

public class GerritMappingsWizard extends Wizard {

	private WizardDialog wizardDialog;

	private GerritMappingsWizardMainPage mainPage;

	private String user;
	private String password;
	private String url;
	private String xml;

	private GitRepositorySite repositorySite;

	/**
	 * Filled only through setException; nothing in this class assigns it otherwise.
	 */
	private Exception exception;

	private boolean closed;

	public GerritMappingsWizard() {
		setWindowTitle("Update TeamForge Gerrit Access Right Mappings");
	}

	@Override
	public void addPages() {
		mainPage = new GerritMappingsWizardMainPage();
		addPage(mainPage);
	}

	@Override
	public boolean performFinish() {
		user = mainPage.getUser();
		password = mainPage.getPassword();
		url = mainPage.getUrl();
		xml = mainPage.getXml();
		repositorySite = mainPage.getRepositorySite();
		return true;
	}

	public void finishAndClose() {
		// setWizardDialog must be called before this, because the dialog is dereferenced without a
		// check.
		if (performFinish() == true) {
			closed = true;
			wizardDialog.close();
		}
	}

	@Override
	public IWizardPage getStartingPage() {
		// Returns null once finishAndClose has run, instead of the first page.
		if (closed) {
			return null;
		}
		return super.getStartingPage();
	}

	public void setWizardDialog(WizardDialog wizardDialog) {
		this.wizardDialog = wizardDialog;
	}

	/**
	 * Values set through these setters are overwritten with the page's values whenever
	 * performFinish runs.
	 */
	public void setUser(String user) {
		this.user = user;
	}

	public String getUser() {
		return user;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPassword() {
		return password;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public Exception getException() {
		return exception;
	}

	public void setException(Exception exception) {
		this.exception = exception;
	}

	public String getXml() {
		return xml;
	}

	public GitRepositorySite getRepositorySite() {
		return repositorySite;
	}

	public void setRepositorySite(GitRepositorySite repositorySite) {
		this.repositorySite = repositorySite;
	}

}
