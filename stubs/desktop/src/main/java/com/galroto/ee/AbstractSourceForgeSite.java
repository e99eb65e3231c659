/*
 * Stand-in for the maker's desktop product (com.galroto.ee): base of every TeamForge site-tree
 * node. It keeps the parent link, fetches the children once (until refresh), walks up to the
 * TeamForge site and project, and serves the Properties view.
 */
package com.galroto.ee;

import com.galroto.desktop.ExceptionSite;
import com.galroto.desktop.IGalroToSite;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IActionDelegate;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;
import org.eclipse.ui.views.properties.PropertyDescriptor;

public abstract class AbstractSourceForgeSite implements IGalroToSite, IPropertySource, Comparable<Object> {

	public static final String P_ID_NAME = "name";

	public static final String P_ID_URL = "url";

	protected static Collection<PropertyDescriptor> descriptors = new ArrayList<PropertyDescriptor>();
	static {
		descriptors.add(new PropertyDescriptor(P_ID_NAME, "Name"));
		descriptors.add(new PropertyDescriptor(P_ID_URL, "URL"));
	}

	private IGalroToSite parent;

	private IGalroToSite[] children;

	public IGalroToSite getParent() {
		return parent;
	}

	public void setParent(IGalroToSite parent) {
		this.parent = parent;
	}

	/**
	 * The TeamForge site this node belongs to: itself or the nearest such ancestor.
	 */
	public SourceForgeSite getSourceForgeSite() {
		IGalroToSite site = this;
		while (site != null && !(site instanceof SourceForgeSite)) {
			site = site.getParent();
		}
		return (SourceForgeSite) site;
	}

	/**
	 * The TeamForge user the site is logged in as.
	 */
	public String getUserId() {
		SourceForgeSite site = getSourceForgeSite();
		return site == null ? null : site.getUser();
	}

	/**
	 * The id of the nearest TeamForge project above, or null.
	 */
	public String getProjectId() {
		IGalroToSite site = getParent();
		while (site != null && !(site instanceof ProjectSite)) {
			site = site.getParent();
		}
		return site == null ? null : ((ProjectSite) site).getProjectId();
	}

	public String getText() {
		return "";
	}

	public String getSiteUrl() {
		return null;
	}

	public Image getImage() {
		return null;
	}

	public Color getForeground() {
		return null;
	}

	public Font getFont() {
		return null;
	}

	/**
	 * Opens or closes the node in the tree.
	 */
	public void doubleClick(StructuredViewer viewer) {
		if (hasChildren() && viewer instanceof AbstractTreeViewer) {
			AbstractTreeViewer treeViewer = (AbstractTreeViewer) viewer;
			treeViewer.setExpandedState(this, !treeViewer.getExpandedState(this));
		}
	}

	public boolean hasChildren() {
		return false;
	}

	protected IGalroToSite[] getChildSites() {
		return new IGalroToSite[0];
	}

	public IGalroToSite[] getChildren() {
		if (children == null) {
			IGalroToSite[] childSites = getChildSites();
			children = childSites == null ? new IGalroToSite[0] : childSites;
		}
		return children;
	}

	public void refresh() {
		children = null;
	}

	public IActionDelegate getDeleteAction() {
		return null;
	}

	/**
	 * By label, ignoring case.
	 */
	public int compareTo(Object o) {
		String text = getText() == null ? "" : getText();
		String other = o instanceof IGalroToSite && ((IGalroToSite) o).getText() != null ? ((IGalroToSite) o).getText() : "";
		return text.compareToIgnoreCase(other);
	}

	// IPropertySource

	public Object getEditableValue() {
		return this;
	}

	public IPropertyDescriptor[] getPropertyDescriptors() {
		return descriptors.toArray(new IPropertyDescriptor[descriptors.size()]);
	}

	public Object getPropertyValue(Object id) {
		if (P_ID_NAME.equals(id)) {
			return getText();
		}
		if (P_ID_URL.equals(id)) {
			return getSiteUrl() == null ? "" : getSiteUrl();
		}
		return null;
	}

	public boolean isPropertySet(Object id) {
		return false;
	}

	public void resetPropertyValue(Object id) {
	}

	public void setPropertyValue(Object id, Object value) {
	}

	/**
	 * Adds children to the list; may fail.
	 */
	protected interface ChildSource {
		void addTo(List<IGalroToSite> children) throws Exception;
	}

	/**
	 * The children the sources add in turn; a source that fails adds an error node in place of its
	 * children.
	 */
	protected static IGalroToSite[] gather(ChildSource... sources) {
		List<IGalroToSite> children = new ArrayList<IGalroToSite>();
		for (ChildSource source : sources) {
			try {
				source.addTo(children);
			} catch (Exception e) {
				children.add(new ExceptionSite(e));
			}
		}
		return children.toArray(new IGalroToSite[children.size()]);
	}

}
