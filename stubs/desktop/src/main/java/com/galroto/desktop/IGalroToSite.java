/*
 * Stand-in for the maker's desktop product (com.galroto.desktop): a node of the TeamForge site
 * tree, with the members the site view and the project's plug-ins call.
 */
package com.galroto.desktop;

import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IActionDelegate;

public interface IGalroToSite {

	public IGalroToSite getParent();

	public String getSiteUrl();

	public String getText();

	public Image getImage();

	public boolean hasChildren();

	/**
	 * The child nodes, fetched once and kept until refresh.
	 */
	public IGalroToSite[] getChildren();

	public void refresh();

	public void doubleClick(StructuredViewer viewer);

	/**
	 * What the view's Delete key runs on this node, or null.
	 */
	public IActionDelegate getDeleteAction();

}
