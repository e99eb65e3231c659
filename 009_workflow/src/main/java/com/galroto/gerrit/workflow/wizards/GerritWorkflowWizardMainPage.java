/*
 * Builds the first wizard page, where the user picks where the initial Gerrit review rules come
 * from: a template list, a repository, empty rules, a Gerrit change, or an XML file. createControl
 * lays out the radio buttons and their controls and restores the last chosen button, file path and
 * template from the plugin's dialog settings. It then attaches one shared selection listener that
 * writes each new choice back to those settings, updates which controls are enabled, and
 * recomputes page completion through canFinish. The wizard reads the result through getWorkflow,
 * getFile, isLoadFromRepository and isLoadFromChange, and these read widget state, so they work
 * only after createControl has run.
 */
package com.galroto.gerrit.workflow.wizards;

import com.galroto.gerrit.workflow.Activator;
import com.galroto.gerrit.workflow.WorkflowXmlHelper;
import com.galroto.gerrit.workflow.model.GerritWorkflow;

import java.io.File;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Text;

/**
 * Wizard page that lets the user choose the source from which the Gerrit review rules are initialized.
 * 
 */
public class GerritWorkflowWizardMainPage extends WizardPage {
	private Button repositoryButton;

	private Button fileButton;

	private Button templateButton;
	
	private Button emptyButton;
	
	private Button changeBasedButton;

	private Text fileText;
	
	private Button fileBrowseButton;
	
	private Group templateGroup;

	private Group templateDescriptionGroup;

	private List templateList;

	private Text templateDescriptionText;
	
	/**
	 * Loaded once in the constructor and added to templateList in array order, so a list index is
	 * also an index into this array.
	 */
	private GerritWorkflow[] templates;
	
	/**
	 * The plugin's persistent dialog settings, which keep the last choices between wizard runs
	 * under the keys below.
	 */
	private IDialogSettings settings = Activator.getDefault().getDialogSettings();

	private static final String PREVIOUS_BUTTON = "GerritWorkflowWizardMainPage.previousButton"; //$NON-NLS-1$
	
	/**
	 * Key for the last non-empty path typed or browsed in the file field. Unlike the other keys it
	 * is public.
	 */
	public static final String PREVIOUS_FILE = "GerritWorkflowWizardMainPage.previousFile"; //$NON-NLS-1$

	private static final String PREVIOUS_TEMPLATE = "GerritWorkflowWizardMainPage.previousTemplate"; //$NON-NLS-1$
	
	/**
	 * The listener never stores this value. It stands in only when no button was saved, and it
	 * falls through to selecting the template option.
	 */
	private static final String BUTTON_DEFAULT = "default"; //$NON-NLS-1$

	private static final String BUTTON_REPOSITORY = "repository"; //$NON-NLS-1$

	private static final String BUTTON_FILE = "file"; //$NON-NLS-1$

	private static final String BUTTON_TEMPLATE = "template"; //$NON-NLS-1$
	
	private static final String BUTTON_EMPTY = "empty"; //$NON-NLS-1$
	
	private static final String BUTTON_CHANGE_BASED = "changeBased"; //$NON-NLS-1$

	public GerritWorkflowWizardMainPage() {
		super("mainPage", "Initialize Review Rules", Activator.getDefault()
				.getImageDescriptor("gerrit_workflow_wizban.png")); //$NON-NLS-1$
		// If the templates fail to load, the error is reported and the array is left empty, so the
		// list shows nothing and the template option can never complete.
		try {
			templates = Activator.getDefault().getWorkflowTemplates();
		} catch (Exception e) {
			com.galroto.desktop.Activator.handleError(e);
			templates = new GerritWorkflow[0];
		}
	}

	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 3;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		templateButton = new Button(composite, SWT.RADIO);
		templateButton.setText("Load from template");
		GridData data = new GridData();
		data.horizontalSpan = 3;
		templateButton.setLayoutData(data);

		templateGroup = new Group(composite, SWT.NONE);
		templateGroup.setText("Select a template:");
		GridLayout templateLayout = new GridLayout();
		templateLayout.numColumns = 2;
		templateGroup.setLayout(templateLayout);
		data = new GridData(GridData.FILL_BOTH);
		data.horizontalSpan = 3;
		templateGroup.setLayoutData(data);

		templateList = new List(templateGroup, SWT.BORDER | SWT.H_SCROLL
				| SWT.V_SCROLL | SWT.READ_ONLY);
		data = new GridData(GridData.FILL_BOTH);
		data.widthHint = 250;
		templateList.setLayoutData(data);
		for (GerritWorkflow template : templates) {
			templateList.add(template.getName());
		}
		// A double-click finishes the wizard at once. The cast assumes this page belongs to a
		// GerritWorkflowWizard.
		templateList.addMouseListener(new MouseAdapter() {
			public void mouseDoubleClick(MouseEvent e) {
				((GerritWorkflowWizard) getWizard()).finishAndClose();
			}
		});

		templateDescriptionGroup = new Group(templateGroup, SWT.NONE);
		templateDescriptionGroup.setText("Description:");
		GridLayout templateDescriptionLayout = new GridLayout();
		templateDescriptionLayout.numColumns = 1;
		templateDescriptionGroup.setLayout(templateDescriptionLayout);
		data = new GridData(GridData.FILL_BOTH);
		templateDescriptionGroup.setLayoutData(data);

		templateDescriptionText = new Text(templateDescriptionGroup, SWT.BORDER
				| SWT.WRAP | SWT.READ_ONLY);
		data = new GridData(GridData.FILL_BOTH);
		data.widthHint = 250;
		templateDescriptionText.setLayoutData(data);

		repositoryButton = new Button(composite, SWT.RADIO);
		repositoryButton.setText("Load from repository");
		data = new GridData();
		data.horizontalSpan = 3;
		repositoryButton.setLayoutData(data);
		
		emptyButton = new Button(composite, SWT.RADIO);
		emptyButton.setText("Initialize with empty rules");
		data = new GridData();
		data.horizontalSpan = 3;
		emptyButton.setLayoutData(data);
		
		changeBasedButton = new Button(composite, SWT.RADIO);
		changeBasedButton.setText("Initialize from a Gerrit change");
		data = new GridData();
		data.horizontalSpan = 3;
		changeBasedButton.setLayoutData(data);

		fileButton = new Button(composite, SWT.RADIO);
		fileButton.setText("Load from file:");

		fileText = new Text(composite, SWT.BORDER);
		data = new GridData(GridData.FILL_HORIZONTAL);
		data.widthHint = 250;
		fileText.setLayoutData(data);
		// The saved path is restored before the modify listener is attached, so this setText does
		// not write it back or recompute completion.
		String previousFile = settings
				.get(PREVIOUS_FILE);
		if (previousFile != null) {
			fileText.setText(previousFile);
		}
		fileText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				setPageComplete(canFinish());
				// Only non-empty text is stored, so clearing the field leaves the earlier path in
				// the settings.
				if (fileText.getText().length() > 0) {
					settings.put(PREVIOUS_FILE,
									fileText.getText());
				}
			}
		});

		fileBrowseButton = new Button(composite, SWT.PUSH);
		fileBrowseButton.setText("Browse...");

		// Restores the radio choice from its saved value. For example, "file" selects fileButton,
		// while a missing, "template" or unrecognized value selects templateButton.
		String previousButton = settings.get(PREVIOUS_BUTTON);
		if (previousButton == null) {
			previousButton = BUTTON_DEFAULT;
		}
		if (previousButton.equals(BUTTON_FILE)) {
			fileButton.setSelection(true);
		} else if (previousButton.equals(BUTTON_REPOSITORY)) {
			repositoryButton.setSelection(true);
		} else if (previousButton.equals(BUTTON_EMPTY)) {
			emptyButton.setSelection(true);
		} else if (previousButton.equals(BUTTON_CHANGE_BASED)) {
			changeBasedButton.setSelection(true);
		} else {
			templateButton.setSelection(true);
		}
		// Must run after the radio choice is restored, so that only the controls of the restored
		// option start out enabled.
		setEnablement();

		// A single listener serves every button and the list, and it dispatches on the event
		// source. Every branch ends by refreshing enablement and completion.
		SelectionListener selectionListener = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (e.getSource() == fileBrowseButton) {
					FileDialog dialog = new FileDialog(getShell(), SWT.OPEN | SWT.PRIMARY_MODAL);
					dialog.setText("Load Gerrit Review Rules From:");
					String[] filterExtensions = { "*.xml" };
					dialog.setFilterExtensions(filterExtensions);
					String file = dialog.open();
					// open returns null when the dialog is cancelled. Otherwise the path is put in
					// OS form, and setting the text fires the modify listener, which saves it and
					// recomputes completion.
					if (file != null) {
						IPath path = new Path(file);
						fileText.setText(path.toOSString());
					}
				} else if (e.getSource() == templateList) {
					// An index of -1 means nothing is selected, so the description is cleared.
					int index = templateList.getSelectionIndex();
					if (index == -1) {
						templateDescriptionText.setText("");
					} else {
						GerritWorkflow template = templates[index];
						if (template.getDescription() == null) {
							templateDescriptionText.setText("");
						} else {
							templateDescriptionText.setText(template
									.getDescription());
						}
						// The template is stored by its displayed name rather than its index, and
						// it is restored by looking that name up again.
						settings.put(PREVIOUS_TEMPLATE, templateList
								.getItem(index));
					}
				} else if (e.getSource() == fileButton) {
					settings.put(PREVIOUS_BUTTON, BUTTON_FILE);
				} else if (e.getSource() == templateButton) {
					settings.put(PREVIOUS_BUTTON, BUTTON_TEMPLATE);
				} else if (e.getSource() == repositoryButton) {
					settings.put(PREVIOUS_BUTTON, BUTTON_REPOSITORY);
				} else if (e.getSource() == emptyButton) {
					settings.put(PREVIOUS_BUTTON, BUTTON_EMPTY);
				} else if (e.getSource() == changeBasedButton) {
					settings.put(PREVIOUS_BUTTON, BUTTON_CHANGE_BASED);
				}

				setEnablement();
				setPageComplete(canFinish());
			}
		};
		emptyButton.addSelectionListener(selectionListener);
		changeBasedButton.addSelectionListener(selectionListener);
		repositoryButton.addSelectionListener(selectionListener);
		fileButton.addSelectionListener(selectionListener);
		templateButton.addSelectionListener(selectionListener);
		fileBrowseButton.addSelectionListener(selectionListener);
		templateList.addSelectionListener(selectionListener);

		// The saved template is restored only while a template of that name is still in the list.
		// Its description is filled in here directly, alongside the selection.
		String previousTemplate = settings.get(PREVIOUS_TEMPLATE);
		if (previousTemplate != null
				&& templateList.indexOf(previousTemplate) != -1) {
			templateList.select(templateList.indexOf(previousTemplate));
			String description = templates[templateList
					.indexOf(previousTemplate)].getDescription();
			templateDescriptionText.setText(description == null ? "" : description);
		}

		// Sets the initial completion state from the restored choices. For example, a restored
		// file option with a path that does not exist leaves Finish disabled.
		setPageComplete(canFinish());
		setMessage("Please select a source from which to initialize the Gerrit review rules.");
		setControl(composite);
	}

	/**
	 * Clears any earlier error and builds the workflow from the selected option. The file option
	 * returns null and sets an error message when loading throws or yields nothing. The template
	 * option returns a copy of the cached template. The repository option asks the wizard's
	 * repository page. The empty and change-based options each get a fresh workflow with a fixed
	 * name and an empty description. The default workflow is used only when no radio button is
	 * selected.
	 */
	public GerritWorkflow getWorkflow() {
		setErrorMessage(null);
		GerritWorkflow workflow = null;
		if (fileButton.getSelection()) {
			try {
				workflow = WorkflowXmlHelper.getWorkflow(getFile(), true);
			} catch (Exception e) {
				com.galroto.desktop.Activator.handleError(e);
				setErrorMessage("Unable to load workflow from selected file.  See error log for details.");
			}
			// A null workflow covers both a load that returned nothing and one that threw.
			if (workflow == null) {
				setErrorMessage("Unable to load workflow from selected file.");
			}
		} else if (templateButton.getSelection()) {
			// Relies on canFinish having required a selected item, because an index of -1 would be
			// out of bounds here.
			workflow = templates[templateList.getSelectionIndex()];
			try {
				// The copy keeps later edits from changing the cached template. If cloning fails,
				// the shared original is returned instead.
				workflow = (GerritWorkflow) workflow.clone();
			} catch (CloneNotSupportedException e) {
				com.galroto.desktop.Activator.handleError(e);
			}
		} else if (repositoryButton.getSelection()) {
			workflow = ((GerritWorkflowWizard) getWizard()).getRepositoryPage()
					.getSelectedWorkflow();
		} else if (emptyButton.getSelection() || changeBasedButton.getSelection()) {
			workflow = new GerritWorkflow();
			workflow.setName("Gerrit review rules");
			workflow.setDescription("");
		} else {
			workflow = GerritWorkflow.getDefaultWorkflow();
		}
		return workflow;
	}

	/**
	 * Returns null unless the file option is selected. The path is taken as typed and is not
	 * checked for existence.
	 */
	public File getFile() {
		File file = null;
		if (fileButton.getSelection()) {
			file = new File(fileText.getText());
		}
		return file;
	}

	public boolean isLoadFromRepository() {
		return repositoryButton.getSelection();
	}
	
	public boolean isLoadFromChange() {
		return changeBasedButton.getSelection();
	}

	/**
	 * Decides whether the page is complete. The file option needs an existing file, the template
	 * option needs a selected list item, and the other options are always complete.
	 */
	public boolean canFinish() {
		if (fileButton.getSelection()) {
			File file = new File(fileText.getText());
			return file.exists();
		} else if (templateButton.getSelection()) {
			if (templateList.getSelectionIndex() != -1) {
				return true;
			} else {
				return false;
			}
		} else {
			// We can always finish for the other options.
			return true;
		}
	}

	/**
	 * Sets the enablement of the controls based on which button is selected.
	 */
	private void setEnablement() {
		fileText.setEnabled(fileButton.getSelection());
		fileBrowseButton.setEnabled(fileButton.getSelection());
		// The group and each control inside it are enabled or disabled one by one, together with
		// the option's radio selection.
		templateGroup.setEnabled(templateButton.getSelection());
		templateDescriptionGroup.setEnabled(templateButton.getSelection());
		templateList.setEnabled(templateButton.getSelection());
		templateDescriptionText.setEnabled(templateButton.getSelection());
	}
}
