/*
 * A form page that shows a workflow's name, project, optional repository, description and two
 * review flags, and writes edits back into the workflow held by the editor input.
 * createFormContent builds the widgets once, and modify and selection listeners push each edit
 * into the workflow at once and mark both the page and the editor dirty. refreshWorkflow and
 * refreshRemoveButton re-read the workflow from the input and update the widgets, while doSave
 * copies widget state into it. Deploy, remove and test buttons delegate to the owning editor,
 * which the code casts to WorkflowEditor, just as it casts the input to WorkflowEditorInput.
 */
package com.galroto.gerrit.workflow.editors;

import com.galroto.ee.GerritRepositorySite;
import com.galroto.gerrit.workflow.model.GerritWorkflow;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.events.ExpansionAdapter;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

public class WorkflowDescriptionEditorPage extends FormPage {

	private ScrolledForm form;
	private FormToolkit toolkit;
	private Text nameText;
	private Text descriptionText;
	private Button deployToGerritButton;
	private Button removeFromGerritButton;
	private Button enableCodeReviewButton;
	private Button enableVerificationButton;
	private Button testButton;
	private GerritWorkflow workflow;
	/**
	 * Page-local change flag, set by the listeners and cleared only by setClean; isDirty also
	 * consults the editor's saved state.
	 */
	private boolean dirty;

	public WorkflowDescriptionEditorPage(FormEditor editor, String id,
			String title) {
		super(editor, id, title);
	}
	
	@Override
	protected void createFormContent(IManagedForm managedForm) {
		form = managedForm.getForm();
		toolkit = getEditor().getToolkit();
		TableWrapLayout formLayout = new TableWrapLayout();
		// Six columns hold three label and field pairs (name, project, repository) on one row, so
		// full-width rows below use colspan 6.
		formLayout.numColumns = 6;
		form.getBody().setLayout(formLayout);
		createControls(form.getBody());
	}

	/**
	 * Create the contents of the page.
	 * 
	 * @param composite
	 *            the parent Composite
	 */
	private void createControls(Composite composite) {

		// The workflow reference is cached here and reassigned by the refresh methods, so
		// listeners always write to whichever instance was read last.
		workflow = ((WorkflowEditorInput) getEditorInput()).getWorkflow();
		GerritRepositorySite gerritRepositorySite = ((WorkflowEditorInput) getEditorInput()).getGerritRepositorySite();
		
		Label nameLabel = new Label(composite, SWT.NONE);
		nameLabel.setText("Name:");
		nameText = toolkit.createText(composite, workflow.getName(),
				SWT.BORDER);
		TableWrapData td = new TableWrapData(TableWrapData.FILL_GRAB);
		nameText.setLayoutData(td);
		
		Label projectLabel = new Label(composite, SWT.NONE);
		projectLabel.setText("Project:");
		Text projectText = toolkit.createText(composite, 
				((WorkflowEditorInput) getEditorInput()).getGerritSite().getParent().getText(),
				SWT.BORDER | SWT.READ_ONLY);
		td = new TableWrapData(TableWrapData.FILL_GRAB);
		projectText.setLayoutData(td);
		if (gerritRepositorySite == null) {
			// Placeholders keep the six-column grid aligned
			new Label(composite, SWT.NONE);
			new Label(composite, SWT.NONE);

		} else {
			Label repositoryLabel = new Label(composite, SWT.NONE);
			repositoryLabel.setText("Repository:");
			
			Text repositoryText = toolkit.createText(composite, 
					gerritRepositorySite.getText(),
					SWT.BORDER | SWT.READ_ONLY);
			td = new TableWrapData(TableWrapData.FILL_GRAB);
			repositoryText.setLayoutData(td);
		}
		Section descriptionSection = toolkit.createSection(composite,
				Section.EXPANDED | Section.TITLE_BAR
						| Section.TWISTIE);
		td = new TableWrapData(TableWrapData.FILL_GRAB);
		// Caps the section's wrapping width at 250 pixels even though it spans all six columns.
		td.maxWidth = 250;
		td.colspan = 6;
		descriptionSection.setLayoutData(td);
		descriptionSection.setText("Description");
		Composite descriptionSectionClient = toolkit
				.createComposite(descriptionSection);
		GridLayout descriptionLayout = new GridLayout();
		descriptionLayout.numColumns = 2;
		descriptionLayout.verticalSpacing = 10;
		descriptionSectionClient.setLayout(descriptionLayout);
		descriptionSection.setClient(descriptionSectionClient);
		descriptionSection.addExpansionListener(new ExpansionAdapter() {
			public void expansionStateChanged(ExpansionEvent e) {
				// Reflowing recomputes the scrolled form's layout so the space freed or taken by
				// collapsing or expanding the section is applied.
				form.reflow(true);
			}
		});

		String description = workflow.getDescription();
		// SWT Text rejects a null string, so a missing description is shown as empty; doSave maps
		// empty back to null.
		if (description == null) {
			description = "";
		}

		descriptionText = toolkit.createText(descriptionSectionClient,
				description, SWT.BORDER | SWT.MULTI | SWT.WRAP);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.heightHint = 125;
		descriptionText.setLayoutData(gd);

		Composite buttonComposite = toolkit.createComposite(descriptionSectionClient, SWT.NONE);
		buttonComposite.setLayout(new GridLayout());
		buttonComposite.setLayoutData(new GridData(SWT.FILL));
		
		testButton = toolkit.createButton(buttonComposite, "Test Against Gerrit Change", SWT.PUSH);
		testButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		deployToGerritButton = toolkit.createButton(buttonComposite, "Deploy to Gerrit", SWT.PUSH);
		deployToGerritButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		removeFromGerritButton = toolkit.createButton(buttonComposite, "Remove from Gerrit", SWT.PUSH);
		removeFromGerritButton.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// The remove button is only visible for a repository workflow; refreshRemoveButton
		// re-evaluates this later.
		removeFromGerritButton.setVisible(workflow.isRepositoryWorkflow());
		
		enableCodeReviewButton = toolkit.createButton(composite, "Enable code review", SWT.CHECK);
		enableCodeReviewButton.setSelection(workflow.isEnableCodeReview());
		td = new TableWrapData();
		td.colspan = 6;
		enableCodeReviewButton.setLayoutData(td);

		enableVerificationButton = toolkit.createButton(composite, "Enable verification", SWT.CHECK);
		enableVerificationButton.setSelection(workflow.isEnableVerification());
		td = new TableWrapData();
		td.colspan = 6;
		enableVerificationButton.setLayoutData(td);

		ModifyListener modifyListener = new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				// Programmatic setText in refreshWorkflow also fires this listener, so a refresh
				// marks the page dirty and rewrites name and description from the widgets.
				dirty = true;
				((WorkflowEditor) getEditor()).setDirty();
				// The shared listener picks the workflow field by comparing the event source by
				// identity.
				if (e.getSource() == nameText) {
					workflow.setName(nameText.getText());
				} else if (e.getSource() == descriptionText) {
					workflow.setDescription(descriptionText.getText());
				}
			}
			
		};
		
		nameText.addModifyListener(modifyListener);
		descriptionText.addModifyListener(modifyListener);

		SelectionListener selectionListener = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Every selection except the remove and test push buttons marks the page dirty
				// first, including the deploy push button.
				if (e.getSource() != removeFromGerritButton && e.getSource() != testButton) {
					dirty = true;
					((WorkflowEditor) getEditor()).setDirty();
				}
				// Checkbox changes are written into the workflow immediately, so the model matches
				// the widgets even before doSave runs.
				if (e.getSource() == enableCodeReviewButton) {
					workflow.setEnableCodeReview(enableCodeReviewButton.getSelection());
				} else if (e.getSource() == enableVerificationButton) {
					workflow.setEnableVerification(enableVerificationButton.getSelection());
				} else if (e.getSource() == deployToGerritButton) {
					((WorkflowEditor) getEditor()).saveWorkflow(true);
				} else if (e.getSource() == removeFromGerritButton) {
					((WorkflowEditor) getEditor()).removeFromGerrit();
				} else if (e.getSource() == testButton) {
					((WorkflowEditor) getEditor()).testGerritChange();
				}
			}
		};
		
		enableCodeReviewButton.addSelectionListener(selectionListener);
		enableVerificationButton.addSelectionListener(selectionListener);
		deployToGerritButton.addSelectionListener(selectionListener);
		removeFromGerritButton.addSelectionListener(selectionListener);
		testButton.addSelectionListener(selectionListener);
		
		// Draws the toolkit's flat borders only for bordered children of the description client,
		// namely the description text.
		toolkit.paintBordersFor(descriptionSectionClient);

	}

	/**
	 * Does nothing before the content exists or after the widgets are disposed, because the button
	 * is then null or disposed.
	 */
	public void refreshRemoveButton() {
		
		if (removeFromGerritButton != null && !removeFromGerritButton.isDisposed()) {
			// Re-reads the workflow because the editor input may now hold a different instance
			// than the one cached at creation.
			workflow = ((WorkflowEditorInput) getEditorInput()).getWorkflow();
			removeFromGerritButton.setVisible(workflow.isRepositoryWorkflow());
		}
	}
	
	public void refreshWorkflow() {
		
		// A null nameText means createFormContent has not run yet, so there are no widgets to
		// update.
		if (nameText != null) {
			workflow = ((WorkflowEditorInput) getEditorInput()).getWorkflow();
			if (workflow.getName() == null) {
				nameText.setText("");
			} else {
				nameText.setText(workflow.getName());
			}

			if (workflow.getDescription() == null) {
				descriptionText.setText("");
			} else {
				descriptionText.setText(workflow.getDescription());
			}

			// Setting the checkbox selection programmatically does not fire the selection
			// listener, so unlike the text fields it leaves the dirty flag untouched.
			enableCodeReviewButton.setSelection(workflow.isEnableCodeReview());
			enableVerificationButton.setSelection(workflow.isEnableVerification());
		}
		
	}

	public void setClean() {
		dirty = false;
	}
	
	public boolean isDirty() {
		// Clean only when the editor reports saved and the page flag is clear; for example a saved
		// editor with dirty still true reports dirty.
		if (((WorkflowEditor) getEditor()).isSaved() && !dirty) {
			return false;
		}
		return true;
	}

	public void doSave() {
		// Skipped when the page content was never created, leaving the workflow as it was.
		if (nameText != null) {
			workflow.setName(nameText.getText());
			// An empty description is stored as null, matching the null-to-empty mapping at load,
			// so an empty field round-trips as null.
			if (descriptionText.getText().length() == 0) {
				workflow.setDescription(null);
			} else {
				workflow.setDescription(descriptionText.getText());
			}
			workflow.setEnableCodeReview(enableCodeReviewButton.getSelection());
			workflow.setEnableVerification(enableVerificationButton.getSelection());
		}
	}

}
