/*
 * Adapts an EFS file store to IStorage, with each method asking the store afresh rather than
 * caching anything.
 */
package com.galroto.gerrit.workflow.editors;

import java.io.InputStream;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;

/**
 * Storage over a file outside the workspace, so an editor input can hand the file to a document
 * provider.
 */
public class ExternalFileStorage implements IStorage {
	private IFileStore fileStore;

	public ExternalFileStorage(IFileStore fileStore) {
		this.fileStore = fileStore;
	}

	public InputStream getContents() throws CoreException {
		// Opens a new stream on every call, with no options and no progress monitor; the caller
		// has to close it.
		return fileStore.openInputStream(EFS.NONE, null);
	}

	public IPath getFullPath() {
		// Built from the path part of the store's URI, so the scheme and any host are dropped.
		return new Path(fileStore.toURI().getPath());
	}

	public String getName() {
		return fileStore.getName();
	}

	public boolean isReadOnly() {
		// Fetches the file info on every call, so a change to the read-only attribute shows at
		// once.
		return fileStore.fetchInfo().getAttribute(EFS.ATTRIBUTE_READ_ONLY);
	}

	public <T> T getAdapter(Class<T> adapter) {
		// Adaptation is left entirely to the platform's adapter manager.
		return Platform.getAdapterManager().getAdapter(this, adapter);
	}
}
