/*
 * Collects where a workflow is saved, either to a local file or to a repository, and copies those
 * choices into the editor input in performFinish. In deploy mode a warning page is added. It is
 * shown only when the chosen repository's RepoCategory is "default" or "optional_review", and the
 * same check gates canFinish and the category update. After the dialog closes, the getters expose
 * the commit message, the close-editor choice, and whether the repository category should change.
 */
package com.galroto.gerrit.workflow.wizards;

import com.galroto.ee.GerritRepositorySite;
import com.galroto.gerrit.workflow.editors.WorkflowEditorInput;
import com.galroto.teamforge.api.scm.RepositoryDO;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;

public class GerritWorkflowSaveWizard extends Wizard {
	
	/**
	 * Everything below editorInput and deployMode is filled in only by performFinish, so it stays
	 * null or false until the wizard finishes.
	 */
	private WorkflowEditorInput editorInput = null;
	private String commitMessage = null;
	private boolean deployMode = false;
	private boolean closeEditor = false;
	private boolean updateRepositoryCategory = false;
	private RepositoryDO repositoryDO = null;

	private GerritWorkflowSaveWizardMainPage mainPage;
	private GerritWorkflowSaveWizardWarningPage warningPage;
	
	public GerritWorkflowSaveWizard(WorkflowEditorInput editorInput, boolean deployMode) {
		super();
		this.editorInput = editorInput;
		this.deployMode = deployMode;
	}

	@Override
	public void addPages() {
		mainPage = new GerritWorkflowSaveWizardMainPage();
		addPage(mainPage);
		if (deployMode) {
			warningPage = new GerritWorkflowSaveWizardWarningPage();
			addPage(warningPage);
		}
	}

	/**
	 * In deploy mode the main page leads to the warning page only for the two categories, and
	 * forces it incomplete so the user must deal with it. Otherwise the warning is marked complete
	 * and null makes the main page the last one. With no repository selected, null is returned and
	 * the warning page is left untouched.
	 */
	@Override
	public IWizardPage getNextPage(IWizardPage page) {
		if (deployMode) {
			if (page == mainPage) {
				GerritRepositorySite repositorySite = mainPage.getSelectedRepositorySite();
				if (repositorySite != null) {
					String repoCategory = repositorySite.getRepositoryDO().getParamValue("RepoCategory");
					if ("default".equals(repoCategory) ||
							"optional_review".equals(repoCategory)) {
						warningPage.setPageComplete(false);
						return warningPage;
					} else {
						warningPage.setPageComplete(true);
					}
				}
				return null;
			} else {
				return super.getNextPage(page);
			}
		} else {
			return super.getNextPage(page);			
		}
	}
	
	private boolean needsCategoryChange() {
		if (deployMode) {
			GerritRepositorySite repositorySite = mainPage.getSelectedRepositorySite();
			if (repositorySite != null) {
				String repoCategory = repositorySite.getRepositoryDO().getParamValue("RepoCategory");
				if ("default".equals(repoCategory) ||
						"optional_review".equals(repoCategory)) {
					return true;
				}
			}
		}
		return false;		
	}

	/**
	 * In deploy mode the main page must be complete, and either the warning page is complete or
	 * the category needs no change. Otherwise the default rule applies: all pages complete.
	 */
	@Override
	public boolean canFinish() {
		if (deployMode) {
			// main page must be complete
			if (! mainPage.isPageComplete()) {
				return false;
			} else {
				// check if warning page is complete
				if (warningPage.isPageComplete()) {
					return true;
				} else {
					return !needsCategoryChange();
				}
			}
		} else {
			return super.canFinish();
		}
	}
	
	/**
	 * Saving to a repository clears the file so the input points at the repository; saving to a
	 * file clears the repository file name instead. The category update is requested only when the
	 * warning page opted in and the category is still one of the two. Returns true in all cases.
	 */
	@Override
	public boolean performFinish() {
		if (mainPage.isSaveToRepository()) {
			editorInput.setGerritRepositorySite(mainPage.getSelectedRepositorySite());
			editorInput.getWorkflow().setRepositoryFileName(mainPage.getRepositoryFileName());
			editorInput.setFile(null);
			editorInput.setUser(mainPage.getUser());
			editorInput.setPassword(mainPage.getPassword());
			editorInput.setUrl(mainPage.getUrl());
			commitMessage = mainPage.getCommitMessage();
			closeEditor = mainPage.isCloseEditor();		
			if (deployMode && warningPage.isUpdateRepositoryCategory()) {
				repositoryDO = mainPage.getSelectedRepositorySite().getRepositoryDO();
				if ("default".equals(repositoryDO.getParamValue("RepoCategory")) ||
						"optional_review".equals(repositoryDO.getParamValue("RepoCategory"))) {
					updateRepositoryCategory = true;
				}
			}			
		} else {
			editorInput.setFile(mainPage.getFile());
			editorInput.getWorkflow().setRepositoryFileName(null);
		}
		return true;
	}
	
	public WorkflowEditorInput getEditorInput() {
		return editorInput;
	}

	public String getCommitMessage() {
		return commitMessage;
	}

	public boolean isDeployMode() {
		return deployMode;
	}
	
	public boolean isCloseEditor() {
		return closeEditor;
	}
	
	public boolean isUpdateRepositoryCategory() {
		return updateRepositoryCategory;
	}
	
	public RepositoryDO getRepositoryDO() {
		return repositoryDO;
	}
}
