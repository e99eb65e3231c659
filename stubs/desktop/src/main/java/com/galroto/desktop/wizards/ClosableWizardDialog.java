/*
 * Stand-in for the maker's desktop product (com.galroto.desktop): the wizard dialog the plug-ins
 * open their wizards in.
 */
package com.galroto.desktop.wizards;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;

public class ClosableWizardDialog extends WizardDialog {

	public ClosableWizardDialog(Shell parentShell, IWizard newWizard) {
		super(parentShell, newWizard);
		setShellStyle(getShellStyle() | org.eclipse.swt.SWT.CLOSE | org.eclipse.swt.SWT.RESIZE);
	}

}
