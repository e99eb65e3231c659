/*
 * Stand-in for EGerrit (org.eclipse.egerrit.ui): the editor input of a change on a Gerrit server.
 */
package org.eclipse.egerrit.ui.editors.model;

import org.eclipse.egerrit.core.GerritClient;
import org.eclipse.egerrit.core.rest.ChangeInfo;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

public class ChangeDetailEditorInput implements IEditorInput {

	private final GerritClient gerritClient;

	private final ChangeInfo changeInfo;

	public ChangeDetailEditorInput(GerritClient gerritClient, ChangeInfo changeInfo) {
		this.gerritClient = gerritClient;
		this.changeInfo = changeInfo;
	}

	public GerritClient getClient() {
		return gerritClient;
	}

	public ChangeInfo getChange() {
		return changeInfo;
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
		return changeInfo.get_number() + " - " + changeInfo.getSubject();
	}

	@Override
	public IPersistableElement getPersistable() {
		return null;
	}

	@Override
	public String getToolTipText() {
		return gerritClient.getRepository().getURI() + "/" + changeInfo.get_number();
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		return null;
	}

	/**
	 * One editor a change of a server.
	 */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof ChangeDetailEditorInput
				&& ((ChangeDetailEditorInput) obj).getToolTipText().equals(getToolTipText());
	}

	@Override
	public int hashCode() {
		return getToolTipText().hashCode();
	}

}
