/*
 * Stand-in for the maker's desktop product (com.galroto.ee): the SOAP client of a TeamForge site,
 * one a site (URL, user and password), talking to the TeamForge stand-in through the stand-in
 * SDK client. It also builds the project and repository nodes of the site tree.
 */
package com.galroto.ee.webclient;

import com.galroto.ce.soap60.webservices.cemain.ProjectSoapRow;
import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.GerritRepositorySite;
import com.galroto.ee.GitRepositorySite;
import com.galroto.ee.ProjectSite;
import com.galroto.ee.SourceForgeSite;
import com.galroto.teamforge.api.main.UserDO;
import com.galroto.teamforge.api.scm.RepositoryDO;
import com.galroto.teamforge.api.scm.RepositoryRow;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;

public class SoapClient {

	private static final Map<String, SoapClient> clients = new HashMap<String, SoapClient>();

	private final String siteUrl;

	private final TeamForgeConnection connection;

	private String email;

	private SoapClient(String siteUrl, String user, String password) {
		this.siteUrl = siteUrl;
		this.connection = new TeamForgeConnection(siteUrl, user, password);
	}

	public static synchronized SoapClient getSoapClient(SourceForgeSite site) {
		String key = site.getSiteUrl() + "\n" + site.getUser() + "\n" + site.getPassword();
		SoapClient client = clients.get(key);
		if (client == null) {
			client = new SoapClient(site.getSiteUrl(), site.getUser(), site.getPassword());
			clients.put(key, client);
		}
		return client;
	}

	public TeamForgeConnection getConnection() {
		return connection;
	}

	/**
	 * The user's data, or null when the site has no such user.
	 */
	public UserDO getUser(final String username) throws RemoteException {
		return TeamForgeClient.toUserDO(connection.call(session -> connection.getMain().getUserData(session, username)));
	}

	/**
	 * The projects the user is a member of.
	 */
	public Set<IGalroToSite> getProjects(SourceForgeSite site) throws RemoteException {
		Set<IGalroToSite> projects = new LinkedHashSet<IGalroToSite>();
		ProjectSoapRow[] rows = connection.call(session -> connection.getMain()
				.getProjectListForUser(session, connection.getUserId(), false, false)).getDataRows();
		for (ProjectSoapRow row : rows == null ? new ProjectSoapRow[0] : rows) {
			ProjectSite project = new ProjectSite(row.getId(), row.getTitle(), row.getPath());
			project.setParent(site);
			projects.add(project);
		}
		return projects;
	}

	/**
	 * The project's Git repositories (Subversion ones are left out); those whose external system
	 * has an SCM viewer URL are Gerrit repositories, cloned from that server (over HTTP with the user's
	 * credentials: Gerrit's "/a/" path).
	 */
	public Set<IGalroToSite> getProjectRepositories(ProjectSite projectSite)
			throws RemoteException, CoreException, MalformedURLException {
		Set<IGalroToSite> repositories = new LinkedHashSet<IGalroToSite>();
		for (RepositoryRow row : connection.getScmClient().getRepositoryList(projectSite.getProjectId()).getDataRows()) {
			RepositoryDO repositoryDO = connection.getScmClient().getRepositoryData(row.getId());
			if ("Subversion".equals(repositoryDO.getScmAdapterName())) {
				continue;
			}
			GitRepositorySite probe = new GitRepositorySite(siteUrl, repositoryDO, null, null, null, null);
			String gerritUrl = com.galroto.git.Activator.getScmViewerUrl(this, probe);
			String base = gerritUrl != null ? gerritUrl : siteUrl;
			String name = getRepositoryName(repositoryDO);
			String httpCloneUrl = base + (base.endsWith("/") ? "" : "/") + (gerritUrl != null ? "a/" : "") + name;
			String sshCloneUrl = "ssh://" + connection.getUserId() + "@" + new URL(base).getHost() + ":29418/" + name;
			GitRepositorySite site = gerritUrl != null
					? new GerritRepositorySite(siteUrl, repositoryDO, sshCloneUrl, httpCloneUrl, getEmail(), repositoryDO.getTitle())
					: new GitRepositorySite(siteUrl, repositoryDO, sshCloneUrl, httpCloneUrl, getEmail(), repositoryDO.getTitle());
			site.setGerritUrl(gerritUrl);
			site.setParent(projectSite);
			repositories.add(site);
		}
		return repositories;
	}

	/**
	 * The last part of the repository's directory (or path): the Gerrit project name.
	 */
	private static String getRepositoryName(RepositoryDO repositoryDO) {
		String directory = repositoryDO.getRepositoryDirectory() != null ? repositoryDO.getRepositoryDirectory()
				: repositoryDO.getPath();
		while (directory.endsWith("/")) {
			directory = directory.substring(0, directory.length() - 1);
		}
		return directory.substring(directory.lastIndexOf('/') + 1);
	}

	private String getEmail() throws RemoteException {
		if (email == null) {
			email = connection.call(session -> connection.getMain().getUserData(session, connection.getUserId())).getEmail();
		}
		return email;
	}

}
