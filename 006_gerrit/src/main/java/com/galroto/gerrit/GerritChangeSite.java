/*
 * Tree node for one Gerrit change: it wraps an IGerritChange and turns its fields into a label,
 * icon, colour, font, property-sheet values and a browser URL. Closed changes (ABANDONED or
 * MERGED) are greyed and, if the preference is set, struck through. getSiteUrl caches a URL built
 * from the nearest Gerrit or Git repository ancestor, and a preference listener clears that cache
 * when the open-with choice changes. Nodes sort by change number, and a double-click hands the
 * node to the default Gerrit connector.
 */
package com.galroto.gerrit;

import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.AbstractSourceForgeSite;
import com.galroto.ee.GitRepositorySite;
import com.galroto.ee.ProjectSite;
import com.galroto.ee.webclient.SoapClient;
import com.galroto.teamforge.api.scm.RepositoryDO;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.PropertyDescriptor;

public class GerritChangeSite
extends AbstractSourceForgeSite
implements IPropertyChangeListener {

	
	/**
	 * Each P_ID_ constant is a property key, and the matching constant without ID_ is its label in
	 * the property sheet.
	 */
	public static String P_ID_ID = "id";
    public static String P_ID = "ID";
    public static String P_ID_LAST_UPDATED_ON = "lastUpdatedOn";
    public static String P_LAST_UPDATED_ON = "Last updated on";
    public static String P_ID_PROJECT = "project";
    public static String P_PROJECT = "Project";
    public static String P_ID_STATUS = "status";
    public static String P_STATUS = "Status";
    public static String P_ID_SUBJECT = "subject";
    public static String P_SUBJECT = "Subject";
    

    /**
     * Property descriptors of a change: the inherited ones plus
     * ID, last update, project, status and subject.
     */
    public static List<PropertyDescriptor> customDescriptors = new ArrayList<PropertyDescriptor>();
    static {
        // The inherited descriptors go first, so the shared properties are listed ahead of the
        // change fields.
        customDescriptors.addAll(descriptors);
        customDescriptors.add(new PropertyDescriptor(P_ID_ID, P_ID));
        customDescriptors.add(new PropertyDescriptor(P_ID_LAST_UPDATED_ON, P_LAST_UPDATED_ON));
        customDescriptors.add(new PropertyDescriptor(P_ID_PROJECT, P_PROJECT));
        customDescriptors.add(new PropertyDescriptor(P_ID_STATUS, P_STATUS));
        customDescriptors.add(new PropertyDescriptor(P_ID_SUBJECT, P_SUBJECT));
    }
	
	/**
	 * getText, getSiteUrl, getPropertyValue and compareTo read this without a null check; only
	 * isClosed tests it.
	 */
	private IGerritChange changeInfo;
	
	/**
	 * Lazily built URL; null means getSiteUrl recomputes it on its next call.
	 */
	private String siteUrl;
	
	/**
	 * Holds this node weakly, so the preference store does not keep a discarded node alive and
	 * finalize can run.
	 */
	private final IPropertyChangeListener preferenceListener = new WeakPreferenceListener(this);
	
	public GerritChangeSite(IGerritChange changeInfo) {
		this.changeInfo = changeInfo;
        // Registers the weak wrapper rather than this node, and finalize removes it again.
        Activator.getDefault().getPreferenceStore().addPropertyChangeListener(preferenceListener);
	}
	
	private static class WeakPreferenceListener implements IPropertyChangeListener {
		private final WeakReference<GerritChangeSite> site;
		
		WeakPreferenceListener(GerritChangeSite site) {
			this.site = new WeakReference<GerritChangeSite>(site);
		}
		
		public void propertyChange(PropertyChangeEvent event) {
			// Once the node has been collected, the event is ignored.
			GerritChangeSite changeSite = site.get();
			if (changeSite != null) {
				changeSite.propertyChange(event);
			}
		}
	}
	
	public boolean isClosed() {
		// Statuses are compared case-sensitively; any other status, or a missing change or status,
		// counts as open.
		if (changeInfo != null && changeInfo.getStatus() != null 
				&& (changeInfo.getStatus().equals("ABANDONED") || 
					changeInfo.getStatus().equals("MERGED"))) {
			return true;
		} else {
			return false;
		}
	}

    public Color getForeground() {
        if (isClosed()) {
            return Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_DARK_SHADOW);
        } else {
            return super.getForeground();
        }
    }

    public Font getFont() {
        IPreferenceStore store = com.galroto.ee.Activator.getDefault().getPreferenceStore();
        // The strikethrough font applies only when the preference is on and the change is closed;
        // in every other case the inherited font is used.
        if (store.getBoolean("pref_strikeout_closed_artifacts") && isClosed()) {
        	return com.galroto.desktop.Activator.getDefault().getStrikethroughFont();
        }
            
        return super.getFont();
    }
	
	public IGerritChange getChangeInfo() {
		return changeInfo;
	}

	@Override
	public Image getImage() {
		return com.galroto.ee.Activator.getDefault().getImageRegistry().get("review.gif");
	}

	@Override
	public String getText() {
		// The label is built from number, subject and abbreviated id: number 42, subject Fix and
		// id abc give 42 - Fix [abc], and an empty or null subject gives 42 - [abc].
		StringBuffer sb = new StringBuffer(changeInfo.getNumber() + " - ");
		if (changeInfo.getSubject() != null && changeInfo.getSubject().length() > 0) {
			sb.append(changeInfo.getSubject() + " ");
		}
		sb.append("[" + changeInfo.getAbbreviatedId() + "]"); 
		return sb.toString();
	}

	@Override
	public String getSiteUrl() {
		if (siteUrl == null) {
			// The pull-request URL is tried only when the open-with preference is Repository
			// Browser and the connection reports supports68. Otherwise, or if no repository is
			// found, the Gerrit fallback below is used.
			if (Activator.REPOSITORY_BROWSER.equals(Activator.getDefault().getPreferenceStore().getString(Activator.PREFERENCES_OPEN_WITH))) {
				SoapClient connector = SoapClient.getSoapClient(getSourceForgeSite());
				if (connector.getConnection().supports68()) {
					RepositoryDO repositoryDO = null;
					GerritSite gerritSite = getGerritSite();
					if (gerritSite != null) {
						// The repository is looked up first by the change's project on the
						// enclosing GerritSite, and only if that fails is it taken from an
						// enclosing GitRepositorySite.
						repositoryDO = gerritSite.getRepository(changeInfo.getProject());
					}
					if (repositoryDO == null) {
						GitRepositorySite gitRepositorySite = getGitRepositorySite();
						if (gitRepositorySite != null) {
							repositoryDO = gitRepositorySite.getRepositoryDO();
						}
					}
					if (repositoryDO != null) {
						StringBuilder sb = new StringBuilder(getSourceForgeSite().getSiteUrl());
						// The slash is added only when the site URL lacks one, so the path never
						// gets a double slash.
						if (!getSourceForgeSite().getSiteUrl().endsWith("/")) {
							sb.append("/");
						}
						sb.append("ctf/code/git/");
						String id;
						// An id containing a slash is replaced by the numeric change number; for
						// site S, repository path P and number 42 the result is
						// S/ctf/code/git/P/pullrequests/view/42.
						if (changeInfo.getId().contains("/")) {
							id = Integer.toString(changeInfo.getNumber());
						} else {
							id = changeInfo.getId();
						}
						sb.append(repositoryDO.getPath() + "/pullrequests/view/" + id);
						siteUrl = sb.toString();
					}
			    }
			}
			
			if (siteUrl == null) {
				// The fallback is the URL from getRepositoryUrl, followed by a slash and the
				// change number.
				siteUrl = getRepositoryUrl() + "/" + changeInfo.getNumber();	
			}
		}
		
		return siteUrl;
	}

	@Override
	public void doubleClick(StructuredViewer viewer) {
		try {
			// A null default connector means none is registered, so the user sees an error dialog
			// instead of an editor; lookup or editor failures go to the desktop error handler.
			IGerritConnector gerritConnector = Activator.getDefaultGerritConnector();
			if (gerritConnector == null) {
				MessageDialog.openError(
						Display.getDefault().getActiveShell(),
						"Open Gerrit Change",
						"No GalroTo Gerrit connector installed.");
			} else {
				gerritConnector.openChangeEditor(this);
			}
		} catch (Exception e) {
			com.galroto.desktop.Activator.handleError(e);
		}
	}
	
	public GerritSite getGerritSite() {
		GerritSite gerritSite = null;
		IGalroToSite parent = getParent();
		// Searches upward but stops at the first ProjectSite, so a GerritSite above the project is
		// not found; returns null if none lies in between.
		while (parent != null && !(parent instanceof ProjectSite)) {
			if (parent instanceof GerritSite) {
				gerritSite = (GerritSite)parent;
				break;
			}
			parent = parent.getParent();
		}
		return gerritSite;
	}
	
	public GitRepositorySite getGitRepositorySite() {
		GitRepositorySite gitRepositorySite = null;
		IGalroToSite parent = getParent();
		// Same bounded walk as getGerritSite, looking for a GitRepositorySite instead.
		while (parent != null && !(parent instanceof ProjectSite)) {
			if (parent instanceof GitRepositorySite) {
				gitRepositorySite = (GitRepositorySite)parent;
				break;
			}
			parent = parent.getParent();
		}
		return gitRepositorySite;
	}
	
	public String getRepositoryUrl() {
		String repositoryUrl = null;
		IGalroToSite parent = getParent();
		// This walk does not stop at ProjectSite. Whichever GerritSite, GerritServerSite or
		// GitRepositorySite is nearer decides the URL.
		while (parent != null) {
			if (parent instanceof GerritSite || parent instanceof GerritServerSite) {
				repositoryUrl = parent.getSiteUrl();
				break;
			} else if (parent instanceof GitRepositorySite) {
				// A Git repository ancestor supplies its Gerrit URL rather than its own site URL;
				// with no matching ancestor the result is null.
				repositoryUrl = ((GitRepositorySite)parent).getGerritUrl();
				break;
			}
			parent = parent.getParent();
		}
		return repositoryUrl;
	}
	
    public IPropertyDescriptor[] getPropertyDescriptors() {
        // Copies the shared static list into a fresh array on each call.
        return customDescriptors.toArray(new IPropertyDescriptor[customDescriptors.size()]);
    }
    
    public Object getPropertyValue(Object propKey) {
        if(P_ID_ID.equals(propKey)) {
            return changeInfo.getId().toString();
        }
        
        if(P_ID_LAST_UPDATED_ON.equals(propKey)) {
        	// A missing update time, project, status or subject shows as an empty string rather
        	// than null.
        	if (changeInfo.getUpdated() == null) {
        		return "";
        	} else {
        		return changeInfo.getUpdated().toString();
        	}
        }
        
        if(P_ID_PROJECT.equals(propKey)) {
        	if (changeInfo.getProject() == null) {
        		return "";
        	} else {
            return changeInfo.getProject();
        	}
        }
        
        if(P_ID_STATUS.equals(propKey)) {
        	if (changeInfo.getStatus() == null) {
        		return "";
        	} else {
        		return changeInfo.getStatus().toString();
        	}
        }
        
        if(P_ID_SUBJECT.equals(propKey)) {
        	if (changeInfo.getSubject() == null) {
        		return "";
        	} else {
        		return changeInfo.getSubject();
        	}
        }
        
        
        // Keys not handled here fall back to the inherited properties.
        return super.getPropertyValue(propKey);
    }
    
    @Override
    public int compareTo(Object compareToObject) {
        // Changes sort by number in ascending order, so 7 comes before 12; any other object is
        // compared by the superclass.
        if (compareToObject instanceof GerritChangeSite) {
            GerritChangeSite compareToSite = (GerritChangeSite)compareToObject;
            if (changeInfo.getNumber() > compareToSite.getChangeInfo().getNumber()) {
                return 1;
            } else if (changeInfo.getNumber() < compareToSite.getChangeInfo().getNumber()) {
                return -1;
            } else {
                return 0;
            }
        } else {
            return super.compareTo(compareToObject);
        }
    }

	public void propertyChange(PropertyChangeEvent event) {
		// Only the open-with preference affects the URL, so only that change clears the cache, and
		// getSiteUrl rebuilds it on its next call.
		if (event.getProperty().equals(Activator.PREFERENCES_OPEN_WITH)) {
			siteUrl = null;
		}
	}
	
	@Override
	protected void finalize()
	throws Throwable {
		// Unregisters the weak wrapper, so the preference store stops holding a listener for this
		// node.
		Activator.getDefault().getPreferenceStore().removePropertyChangeListener(preferenceListener);
		super.finalize();
	}

}
