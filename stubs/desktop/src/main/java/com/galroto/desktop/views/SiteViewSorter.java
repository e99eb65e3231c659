/*
 * Stand-in for the maker's desktop product (com.galroto.desktop): orders the site tree by each
 * node's own compareTo.
 */
package com.galroto.desktop.views;

import com.galroto.ee.AbstractSourceForgeSite;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

@SuppressWarnings("deprecation")
public class SiteViewSorter extends ViewerSorter {

	@Override
	public int compare(Viewer viewer, Object e1, Object e2) {
		if (e1 instanceof AbstractSourceForgeSite && e2 instanceof AbstractSourceForgeSite) {
			return ((AbstractSourceForgeSite) e1).compareTo(e2);
		}
		// nodes of other kinds (errors) come last
		if (e1 instanceof AbstractSourceForgeSite) {
			return -1;
		}
		if (e2 instanceof AbstractSourceForgeSite) {
			return 1;
		}
		return super.compare(viewer, e1, e2);
	}

}
