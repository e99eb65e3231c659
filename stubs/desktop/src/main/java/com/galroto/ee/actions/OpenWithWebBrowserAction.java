/*
 * Stand-in for the maker's desktop product (com.galroto.ee): opens the selected site-tree node's
 * URL in the workbench's external web browser.
 */
package com.galroto.ee.actions;

import com.galroto.desktop.Activator;
import com.galroto.desktop.IGalroToSite;

import java.net.URL;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;

public class OpenWithWebBrowserAction extends Action implements IObjectActionDelegate {

	private IStructuredSelection selection;

	public OpenWithWebBrowserAction() {
		super("Open in Web Browser");
	}

	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
	}

	public void selectionChanged(IAction action, ISelection selection) {
		this.selection = selection instanceof IStructuredSelection ? (IStructuredSelection) selection : null;
	}

	/**
	 * Each opened URL is also written to the platform log.
	 */
	public void run(IAction action) {
		if (selection == null) {
			return;
		}
		for (Object element : selection.toList()) {
			if (element instanceof IGalroToSite && ((IGalroToSite) element).getSiteUrl() != null) {
				String url = ((IGalroToSite) element).getSiteUrl();
				try {
					Activator.getDefault().getLog().log(new Status(IStatus.INFO, Activator.PLUGIN_ID, "Opening " + url));
					PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser().openURL(new URL(url));
				} catch (Exception e) {
					Activator.handleError(e);
				}
			}
		}
	}

	@Override
	public void run() {
		run(this);
	}

}
