/*
 * Stand-in for the maker's desktop product (com.galroto.desktop): a leaf of the site tree that
 * shows an error in place of the children that could not be fetched.
 */
package com.galroto.desktop;

import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IActionDelegate;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class ExceptionSite implements IGalroToSite {

	private final Exception exception;

	private IGalroToSite parent;

	public ExceptionSite(Exception exception) {
		this.exception = exception;
	}

	public Exception getException() {
		return exception;
	}

	public void setParent(IGalroToSite parent) {
		this.parent = parent;
	}

	@Override
	public IGalroToSite getParent() {
		return parent;
	}

	@Override
	public String getSiteUrl() {
		return null;
	}

	@Override
	public String getText() {
		String message = exception.getMessage();
		return message == null || message.length() == 0 ? exception.getClass().getName() : message;
	}

	@Override
	public Image getImage() {
		return PlatformUI.isWorkbenchRunning() ? PlatformUI.getWorkbench().getSharedImages()
				.getImage(ISharedImages.IMG_OBJS_ERROR_TSK) : null;
	}

	@Override
	public boolean hasChildren() {
		return false;
	}

	@Override
	public IGalroToSite[] getChildren() {
		return new IGalroToSite[0];
	}

	@Override
	public void refresh() {
	}

	@Override
	public void doubleClick(StructuredViewer viewer) {
	}

	@Override
	public IActionDelegate getDeleteAction() {
		return null;
	}

}
