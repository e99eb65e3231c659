/*
 * Stand-in for the maker's desktop product (com.galroto.desktop): content of the site tree. The
 * input is either an array of root nodes or one node whose children are shown.
 */
package com.galroto.desktop.views;

import com.galroto.desktop.IGalroToSite;

import org.eclipse.jface.viewers.ITreeContentProvider;

public class SiteViewContentProvider implements ITreeContentProvider {

	@Override
	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof Object[]) {
			return (Object[]) inputElement;
		}
		return getChildren(inputElement);
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof IGalroToSite) {
			IGalroToSite[] children = ((IGalroToSite) parentElement).getChildren();
			return children == null ? new Object[0] : children;
		}
		return new Object[0];
	}

	@Override
	public Object getParent(Object element) {
		return element instanceof IGalroToSite ? ((IGalroToSite) element).getParent() : null;
	}

	@Override
	public boolean hasChildren(Object element) {
		return element instanceof IGalroToSite && ((IGalroToSite) element).hasChildren();
	}

}
