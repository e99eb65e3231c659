/*
 * Workbench action that, for a selected Gerrit site, checks over SOAP that the user is a site
 * admin, finds the TF-Projects repository, reads the access right mappings XML from it and opens
 * that XML in the access right mappings editor. The background work runs inside a progress dialog
 * and reports back only through instance fields (superUser, repositorySite, url, xml, exception,
 * canceled). run resets these fields at the start of each call and reads them once the dialog
 * returns. When no XML comes back, GerritMappingsWizard is opened to supply it, and its results
 * overwrite the same fields before the editor is opened.
 */
package com.galroto.gerrit.workflow.actions;

import com.galroto.desktop.Activator;
import com.galroto.desktop.wizards.ClosableWizardDialog;
import com.galroto.ee.AbstractSourceForgeSite;
import com.galroto.ee.GerritRepositorySite;
import com.galroto.ee.GitRepositorySite;
import com.galroto.ee.webclient.SoapClient;
import com.galroto.gerrit.GerritServerSite;
import com.galroto.gerrit.GerritSite;
import com.galroto.gerrit.IGerritSite;
import com.galroto.gerrit.workflow.GitUtilities;
import com.galroto.gerrit.workflow.WorkflowXmlHelper;
import com.galroto.gerrit.workflow.editors.WorkflowEditorInput;
import com.galroto.gerrit.workflow.wizards.GerritMappingsWizard;
import com.galroto.teamforge.api.main.UserDO;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IActionDelegate;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;

public class AccessRightMappingsAction extends Action implements
		IObjectActionDelegate, IActionDelegate {

	/**
	 * Updated by selectionChanged; run acts only when the first element is an IGerritSite.
	 */
	private StructuredSelection currentSelection = StructuredSelection.EMPTY;

	private GitRepositorySite repositorySite;

	private String user;

	private String password;

	private String xml;

	private String url;

	private boolean superUser;

	/**
	 * Failure caught inside the background runnable, read on the UI thread after the progress
	 * dialog returns.
	 */
	private Exception exception;

	private boolean canceled;

	/**
	 * Dialog settings of the workflow plug-in; the key read in run chooses between the HTTPS and
	 * SSH clone URL.
	 */
	private IDialogSettings settings = com.galroto.gerrit.workflow.Activator.getDefault()
			.getDialogSettings();

	public void run(IAction action) {
		try {
			if (!(currentSelection.getFirstElement() instanceof IGerritSite)) {
				return;
			}
			// Clears results of any earlier run so that values left from a previous invocation
			// cannot leak into this one.
			repositorySite = null;
			superUser = false;
			url = null;
			xml = null;
			exception = null;
			canceled = false;
			final IGerritSite gerritSite = (IGerritSite) currentSelection
					.getFirstElement();
			// These credentials are used for the Git fetch and are then handed to the wizard and
			// the editor input.
			user = ((AbstractSourceForgeSite) gerritSite).getSourceForgeSite()
					.getUser();
			password = ((AbstractSourceForgeSite) gerritSite)
					.getSourceForgeSite().getPassword();

			IRunnableWithProgress runnable = new IRunnableWithProgress() {

				public void run(IProgressMonitor monitor)
						throws InvocationTargetException, InterruptedException {
					// Three units of work: the permission check, the repository lookup and the XML
					// fetch. Each early exit adds the remaining units before done, so the total
					// always reaches 3.
					monitor.beginTask("Load Gerrit Access Right Mappings", 3);
					SoapClient connector = SoapClient
							.getSoapClient(((AbstractSourceForgeSite) gerritSite)
									.getSourceForgeSite());
					try {
						monitor.subTask("Checking permissions...");
						UserDO userDO = connector
								.getUser(((AbstractSourceForgeSite) gerritSite)
										.getUserId());
						// If getUser throws, superUser stays false, so after the dialog the stored
						// exception is shown as an error instead of the wizard opening.
						superUser = userDO.getSuperUser();
						monitor.worked(1);
						if (monitor.isCanceled()) {
							canceled = true;
							monitor.worked(2);
							monitor.done();
							return;
						}

						if (!superUser) {
							monitor.worked(2);
							monitor.done();
							return;
						}

						monitor.subTask("Checking for TF-Projects...");
						repositorySite = gerritSite
								.getTfProjectsRepositorySite();
						monitor.worked(1);

						// A missing repository without cancellation leaves canceled false, so run
						// later reports that the TF-Projects repository was not found.
						if (repositorySite == null || monitor.isCanceled()) {
							monitor.worked(1);
							monitor.done();
							if (monitor.isCanceled()) {
								canceled = true;
							}
							return;
						}
						// Only the exact value "https" picks the HTTP clone URL; a null or any
						// other setting falls back to SSH.
						String previous_via = settings
								.get("GerritMappingsWizardMainPage.previous_via");
						if ("https".equals(previous_via)) {
							url = repositorySite.getHttpCloneUrl();
						} else {
							url = repositorySite.getSshCloneUrl();
						}

						monitor.subTask("Checking for TeamForgeGerritMappings.xml in refs/meta/config...");
						xml = GitUtilities.getGerritMappingsFileXml(url, user,
								password);
						monitor.worked(1);
						if (monitor.isCanceled()) {
							monitor.done();
							canceled = true;
							return;
						}
					} catch (Exception e) {
						// The failure is kept rather than shown here. xml stays null, so once the
						// repository is known the wizard opens and receives this exception.
						exception = e;
					}
					monitor.done();
				}
			};
			try {
				// Runs the runnable on a separate thread with a cancel button and blocks until it
				// finishes; anything that escapes the runnable's own catch ends up here.
				new ProgressMonitorDialog(Display.getDefault()
						.getActiveShell()).run(true, true, runnable);
			} catch (Exception e) {
				Activator.handleError(e);
				MessageDialog.openError(Display.getDefault().getActiveShell(),
						"Load Gerrit Access Right Mappings", e.getMessage());
				return;
			}
			if (canceled) {
				return;
			}
			// An exception stops the action here only when the admin check or the repository
			// lookup did not complete; a failure after the repository is known falls through to
			// the wizard instead.
			if (exception != null && (!superUser || repositorySite == null)) {
				Activator.handleError(exception);
				MessageDialog.openError(Display.getDefault().getActiveShell(),
						"Load Gerrit Access Right Mappings", exception.getMessage());
				return;
			}
			if (!superUser) {
				MessageDialog
						.openError(Display.getDefault().getActiveShell(),
								"Load Gerrit Access Right Mappings",
								"You must be a site admin to load Gerrit access right mappings.");
				return;
			}
			if (repositorySite == null) {
				MessageDialog
						.openError(Display.getDefault().getActiveShell(),
								"Load Gerrit Access Right Mappings",
								"TF-Projects repository not found.");
				return;
			}

			// No mappings file found in the repository; let the user supply one
			if (xml == null) {
				// The wizard starts from the values found so far, and on OK its values replace
				// them; on cancel xml stays null and no editor opens.
				GerritMappingsWizard wizard = new GerritMappingsWizard();
				wizard.setRepositorySite(repositorySite);
				wizard.setUser(user);
				wizard.setPassword(password);
				wizard.setUrl(url);
				wizard.setException(exception);
				WizardDialog wizardDialog = new ClosableWizardDialog(Display
						.getDefault().getActiveShell(), wizard);
				wizard.setWizardDialog(wizardDialog);
				if (wizardDialog.open() == Window.OK) {
					repositorySite = wizard.getRepositorySite();
					xml = wizard.getXml();
					user = wizard.getUser();
					password = wizard.getPassword();
					url = wizard.getUrl();
				}
			}

			if (xml != null) {
				// The XML is written to a temporary file deleted on JVM exit, and the editor opens
				// it through an EFS local file store.
				File tempFile = File.createTempFile("access_right_mappings",
						"xml");
				tempFile.deleteOnExit();
				WorkflowXmlHelper.writeToFile(xml, tempFile);
				IFileStore fileStore = EFS.getLocalFileSystem().getStore(
						new Path(tempFile.getAbsolutePath()));
				// The editor input needs a GerritSite: a GerritServerSite is resolved to its
				// parent, and any other IGerritSite type leaves inputSite null.
				GerritSite inputSite = null;
				if (gerritSite instanceof GerritSite) {
					inputSite = (GerritSite) gerritSite;
				} else if (gerritSite instanceof GerritServerSite) {
					GerritServerSite gerritServerSite = (GerritServerSite) gerritSite;
					inputSite = (GerritSite) gerritServerSite.getParent();
				}
				WorkflowEditorInput editorInput = new WorkflowEditorInput(
						fileStore, inputSite, (GerritRepositorySite) repositorySite,
						null, null, user, password, url);
				// Always true here, since non-admins returned earlier.
				editorInput.setSuperUser(superUser);
				IWorkbenchPage page = Activator.getDefault().getWorkbench()
						.getActiveWorkbenchWindow().getActivePage();
				page.openEditor(editorInput,
						"com.galroto.gerrit.workflow.editors.AccessRightMappingsEditor");
			}
		} catch (Exception e) {
			// Errors raised on the UI thread, such as writing the temp file or opening the editor,
			// go to the shared error handler; no dialog is opened in this method.
			Activator.handleError(e);
		}
	}

	public void selectionChanged(IAction action, ISelection selection) {
		// Any non-structured selection is replaced by EMPTY, whose first element is null, so run
		// then does nothing.
		currentSelection = (selection instanceof StructuredSelection) ? (StructuredSelection) selection
				: StructuredSelection.EMPTY;
	}

	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		action.isEnabled();
	}

}
