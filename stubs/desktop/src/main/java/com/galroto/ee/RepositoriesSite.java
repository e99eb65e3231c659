/*
 * Stand-in for the maker's desktop product (com.galroto.ee): the "Source Code" node of a project,
 * holding its repositories.
 */
package com.galroto.ee;

import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.webclient.SoapClient;

import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class RepositoriesSite extends AbstractSourceForgeSite {

	@Override
	public String getText() {
		return "Source Code";
	}

	@Override
	public Image getImage() {
		return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_FOLDER);
	}

	@Override
	public boolean hasChildren() {
		return true;
	}

	@Override
	protected IGalroToSite[] getChildSites() {
		return gather(children -> {
			for (IGalroToSite repository : SoapClient.getSoapClient(getSourceForgeSite())
					.getProjectRepositories((ProjectSite) getParent())) {
				((AbstractSourceForgeSite) repository).setParent(this);
				children.add(repository);
			}
		});
	}

}
