/*
 * Stand-in for the maker's desktop product (com.galroto.ee): a TeamForge project under its site.
 * Children: the project's repositories, then what the integrated-application providers add.
 */
package com.galroto.ee;

import com.galroto.desktop.IGalroToSite;
import com.galroto.teamforge.api.pluggable.LinkPluggableComponentRow;

import java.util.Arrays;

import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class ProjectSite extends AbstractSourceForgeSite {

	private final String projectId;

	private final String title;

	private final String path;

	public ProjectSite(String projectId, String title, String path) {
		this.projectId = projectId;
		this.title = title;
		this.path = path;
	}

	@Override
	public String getProjectId() {
		return projectId;
	}

	public String getPath() {
		return path;
	}

	@Override
	public String getText() {
		return title;
	}

	@Override
	public String getSiteUrl() {
		String base = getSourceForgeSite().getSiteUrl();
		return base + (base.endsWith("/") ? "" : "/") + "sf/projects/" + path;
	}

	@Override
	public Image getImage() {
		return PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_PROJECT);
	}

	@Override
	public boolean hasChildren() {
		return true;
	}

	@Override
	protected IGalroToSite[] getChildSites() {
		RepositoriesSite repositories = new RepositoriesSite();
		repositories.setParent(this);
		return gather(children -> children.add(repositories), children -> {
			for (IIntegratedAppChildSiteProvider provider : Activator.getDefault().getIntegratedAppChildSiteProviders()) {
				if (provider.providesChildSitesForProjects(getSourceForgeSite())) {
					IGalroToSite[] sites = provider.getChildSites(this, new LinkPluggableComponentRow[0], false);
					if (sites != null) {
						children.addAll(Arrays.asList(sites));
					}
				}
			}
		});
	}

}
