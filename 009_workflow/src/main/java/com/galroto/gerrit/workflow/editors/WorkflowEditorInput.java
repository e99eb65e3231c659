/*
 * Editor input that carries what the workflow editor needs to load, test and save one set of
 * review rules. It holds the Gerrit site and repository site, the workflow model, an optional
 * local file, and the URL and credentials used when pushing to a repository. It also serves as a
 * path and storage input over an IFileStore, building and caching a Path and an
 * ExternalFileStorage on first request, and the structured text page reads its document through
 * these. Identity for equals and hashCode is the file's absolute path when a file is set,
 * otherwise the site and workflow name.
 */
package com.galroto.gerrit.workflow.editors;

import com.galroto.ee.GerritRepositorySite;
import com.galroto.gerrit.GerritSite;
import com.galroto.gerrit.workflow.Version;
import com.galroto.gerrit.workflow.model.GerritWorkflow;

import java.io.File;

import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IPathEditorInput;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.IStorageEditorInput;
import org.eclipse.ui.editors.text.ILocationProvider;
import org.eclipse.ui.model.IWorkbenchAdapter;

public class WorkflowEditorInput implements IPathEditorInput, IStorageEditorInput, ILocationProvider {

        /**
         * Gives workbench views only a label, which is the input's name; children, parent and
         * image are always null.
         */
        private class WorkbenchAdapter implements IWorkbenchAdapter {

                public Object[] getChildren(Object o) {
                        return null;
                }

                public ImageDescriptor getImageDescriptor(Object object) {
                        return null;
                }

                public String getLabel(Object o) {
                        return ((WorkflowEditorInput) o).getName();
                }

                public Object getParent(Object o) {
                        return null;
                }
        }
	
	private GerritSite gerritSite;
	private GerritRepositorySite gerritRepositorySite;
	private GerritWorkflow workflow;
	private File file;
	private String user;
	private String password;
	private String url;
	private boolean superUser;
	private boolean changeBased;
	private Version schemaVersion;
	
	/**
	 * Backing store for getPath and getStorage, which dereference it, so it must be non-null
	 * before either is called.
	 */
	private IFileStore fFileStore;
	private WorkbenchAdapter fWorkbenchAdapter= new WorkbenchAdapter();

	/**
	 * Cached storage object for the external file.
	 */
	private IStorage fStorage;
	/** Cached path of the external file */
	private IPath fPath;
	
	public WorkflowEditorInput(IFileStore fileStore, GerritSite gerritSite, GerritRepositorySite gerritRepositorySite, 
			GerritWorkflow workflow, File file, String user, String password, String url) {
		fFileStore= fileStore;	
		this.gerritSite = gerritSite;
		this.gerritRepositorySite = gerritRepositorySite;
		this.workflow = workflow;
		this.file = file;
		this.user = user;
		this.password = password;
		this.url = url;
	}
	
    /**
     * Answers ILocationProvider with this input and IWorkbenchAdapter with the inner adapter;
     * every other type is delegated to the platform adapter manager.
     */
    public Object getAdapter(Class adapter) {
        if (ILocationProvider.class.equals(adapter))
                return this;
        if (IWorkbenchAdapter.class.equals(adapter))
                return fWorkbenchAdapter;
        return Platform.getAdapterManager().getAdapter(this, adapter);
}

	@Override
	public boolean exists() {
		return false;
	}
	

	@Override
	public ImageDescriptor getImageDescriptor() {
		return null;
	}

	@Override
	public String getName() {
		// Without a workflow, a fixed title is used instead of a workflow name.
		if (workflow == null) {
			return "Access Right Mappings"; //$NON-NLS-1$
		}
		return workflow.getName();
	}

	@Override
	public IPersistableElement getPersistable() {
		return null;
	}

	@Override
	public String getToolTipText() {
		return ""; //$NON-NLS-1$
	}

	/**
	 * ILocationProvider lookup: only inputs of this class yield a path, and any other element
	 * gives null.
	 */
	public IPath getPath(Object element) {
		if (element instanceof WorkflowEditorInput)
			return ((WorkflowEditorInput)element).getPath();
		return null;
	}
	
	public IPath getPath() {
		// Computed once from the store URI's path component and then reused on every later call.
		if (fPath == null)
			fPath= new Path(fFileStore.toURI().getPath());

		return fPath;
	}
	
	public IStorage getStorage() throws CoreException {
		// Created lazily and cached, so every caller shares one storage object for this input.
		if (fStorage == null)
			fStorage= new ExternalFileStorage(fFileStore);

		return fStorage;
	}

	public GerritSite getGerritSite() {
		return gerritSite;
	}

	public void setGerritRepositorySite(GerritRepositorySite gerritRepositorySite) {
		this.gerritRepositorySite = gerritRepositorySite;
	}
	
	public GerritRepositorySite getGerritRepositorySite() {
		return gerritRepositorySite;
	}
	
	public GerritWorkflow getWorkflow() {
		return workflow;
	}

	public void setWorkflow(GerritWorkflow workflow) {
		this.workflow = workflow;
	}

	public void setFile(File file) {
		this.file = file;
	}
	
	public File getFile() {
		return file;
	}
	
	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	public String getUrl() {
		return url;
	}
	
	public void setUser(String user) {
		this.user = user;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	
	public boolean isSuperUser() {
		return superUser;
	}
	
	public void setSuperUser(boolean superUser) {
		this.superUser = superUser;
	}
	
	public boolean isChangeBased() {
		return changeBased;
	}

	public void setChangeBased(boolean changeBased) {
		this.changeBased = changeBased;
	}
	
	public Version getSchemaVersion() {
		return schemaVersion;
	}
	
	public void setSchemaVersion(Version schemaVersion) {
		this.schemaVersion = schemaVersion;
	}
	
	@Override
	public boolean equals(Object compareTo) {
		
		// With a file, equality depends only on the absolute path. Without one, both sides need a
		// repository site, and then the Gerrit sites, names and repository sites must all match.
		// For example, two file-less inputs with the same site and name, where one lacks a
		// repository site, compare unequal.
		if (compareTo instanceof WorkflowEditorInput) {
			WorkflowEditorInput compareToEditorInput = (WorkflowEditorInput) compareTo;
			
			if (file != null) {
				if (compareToEditorInput.getFile() == null) {
					return false;
				}
				return file.getAbsolutePath().equals(
						compareToEditorInput.getFile().getAbsolutePath());
			}
			if (gerritRepositorySite == null ||
					compareToEditorInput.getGerritRepositorySite() == null) {
				return false;
			}
			if (compareToEditorInput.getGerritSite().equals(gerritSite) &&
					compareToEditorInput.getName().equals(getName())) {
				if (gerritRepositorySite != null) {
					return gerritRepositorySite.equals(compareToEditorInput.getGerritRepositorySite());					
				}
				else {
					return compareToEditorInput.getGerritRepositorySite() == null;
				}
			}
		}
		// Reached for other types and for file-less inputs whose site or name differ;
		// Object.equals compares identity.
		return super.equals(compareTo);
	}

	@Override
	public int hashCode() {
		// Mirrors equals by hashing the file path when a file is set, otherwise the name, which
		// gives 0 when the name is null.
		if (file != null) {
			return file.getAbsolutePath().hashCode();
		}
		String name = getName();
		return name == null ? 0 : name.hashCode();
	}
}
