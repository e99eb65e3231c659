/*
 * Stand-in for the maker's desktop product (com.galroto.desktop): a perspective with the site
 * tree and the Properties view beside the editor area.
 */
package com.galroto.desktop.views;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class SitePerspective implements IPerspectiveFactory {

	@Override
	public void createInitialLayout(IPageLayout layout) {
		layout.addView(GalroToSiteView.ID, IPageLayout.LEFT, 0.4f, layout.getEditorArea());
		layout.addView(IPageLayout.ID_PROP_SHEET, IPageLayout.BOTTOM, 0.7f, layout.getEditorArea());
	}

}
