/*
 * Stand-in for EGerrit (org.eclipse.egerrit.ui): the change editor, here a read-only page of the
 * change's fields.
 */
package org.eclipse.egerrit.ui.editors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.egerrit.core.rest.ChangeInfo;
import org.eclipse.egerrit.ui.editors.model.ChangeDetailEditorInput;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;

public class ChangeDetailEditor extends EditorPart {

	public static final String EDITOR_ID = "org.eclipse.egerrit.ui.editors.ChangeDetailEditor";

	private Composite composite;

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		if (!(input instanceof ChangeDetailEditorInput)) {
			throw new PartInitException("Not a Gerrit change: " + input);
		}
		setSite(site);
		setInput(input);
		setPartName(input.getName());
		setTitleToolTip(input.getToolTipText());
	}

	@Override
	public void createPartControl(Composite parent) {
		ChangeInfo change = ((ChangeDetailEditorInput) getEditorInput()).getChange();
		// Unlike EGerrit's editor, which lays a change out over several tabs, this stub fills one
		// two-column grid of read-only rows from the ChangeInfo it was opened with.
		composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		row("Number", Integer.toString(change.get_number()));
		row("Subject", change.getSubject());
		row("Project", change.getProject());
		row("Branch", change.getBranch());
		row("Status", change.getStatus());
		row("Updated", change.getUpdated());
		row("Change-Id", change.getChange_id());
		row("Server", getEditorInput().getToolTipText());
	}

	private void row(String name, String value) {
		new Label(composite, SWT.NONE).setText(name + ":");
		Text text = new Text(composite, SWT.READ_ONLY);
		text.setText(value == null ? "" : value);
		text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	}

	@Override
	public void setFocus() {
		composite.setFocus();
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
	}

	@Override
	public void doSaveAs() {
	}

	@Override
	public boolean isDirty() {
		return false;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

}
