/*
 * Stand-in for the maker's desktop product (com.galroto.ee): a Git repository of a TeamForge
 * project. Plug-ins add its children through the Git-repository child providers; Gerrit queries
 * can be stored under it.
 */
package com.galroto.ee;

import com.galroto.desktop.IGalroToSite;
import com.galroto.teamforge.api.scm.RepositoryDO;

import java.util.Arrays;

import org.eclipse.swt.graphics.Image;

public class GitRepositorySite extends AbstractSourceForgeSite implements IGerritQueryContainer {

	private final String siteUrl;

	private final RepositoryDO repositoryDO;

	private final String sshCloneUrl;

	private final String httpCloneUrl;

	private final String email;

	private final String name;

	private String gerritUrl;

	/**
	 * @param siteUrl the TeamForge site's URL
	 */
	public GitRepositorySite(String siteUrl, RepositoryDO repositoryDO, String sshCloneUrl, String httpCloneUrl,
			String email, String name) {
		this.siteUrl = siteUrl;
		this.repositoryDO = repositoryDO;
		this.sshCloneUrl = sshCloneUrl;
		this.httpCloneUrl = httpCloneUrl;
		this.email = email;
		this.name = name;
	}

	public RepositoryDO getRepositoryDO() {
		return repositoryDO;
	}

	/**
	 * The SCM viewer (Gerrit) URL of the repository's external system, or null.
	 */
	public String getGerritUrl() {
		if (gerritUrl == null && getSourceForgeSite() != null) {
			try {
				gerritUrl = com.galroto.git.Activator.getScmViewerUrl(
						com.galroto.ee.webclient.SoapClient.getSoapClient(getSourceForgeSite()), this);
			} catch (Exception e) {
				com.galroto.desktop.Activator.handleError(e);
			}
		}
		return gerritUrl;
	}

	public void setGerritUrl(String gerritUrl) {
		this.gerritUrl = gerritUrl;
	}

	public String getSshCloneUrl() {
		return sshCloneUrl;
	}

	public String getHttpCloneUrl() {
		return httpCloneUrl;
	}

	public String getEmail() {
		return email;
	}

	public String getName() {
		return name;
	}

	@Override
	public String getText() {
		return name != null ? name : repositoryDO.getPath();
	}

	/**
	 * The repository's page on the TeamForge site.
	 */
	@Override
	public String getSiteUrl() {
		return siteUrl + (siteUrl.endsWith("/") ? "" : "/") + "ctf/code/git/" + repositoryDO.getPath();
	}

	@Override
	public String getProjectId() {
		return repositoryDO != null && repositoryDO.getProjectId() != null ? repositoryDO.getProjectId() : super.getProjectId();
	}

	public boolean supportsPullRequests() {
		return repositoryDO != null && "pull_request".equals(repositoryDO.getParamValue("RepoCategory"));
	}

	@Override
	public Image getImage() {
		return Activator.getDefault().getImageRegistry().get("git16.png");
	}

	// IGerritQueryContainer

	public String getServerUrl() {
		return getGerritUrl();
	}

	public String getRepoUrl() {
		return getSiteUrl();
	}

	@Override
	public boolean hasChildren() {
		for (IGitRepositoryChildProvider provider : Activator.getDefault().getGitRepositoryChildProviders()) {
			if (provider.hasChildren(this)) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected IGalroToSite[] getChildSites() {
		return gather(children -> {
			for (IGitRepositoryChildProvider provider : Activator.getDefault().getGitRepositoryChildProviders()) {
				IGalroToSite[] sites = provider.getChildSites(this);
				if (sites != null) {
					children.addAll(Arrays.asList(sites));
				}
			}
		});
	}

}
