/*
 * Stand-in for the maker's desktop product (com.galroto.ee): a Git repository whose external
 * system is a Gerrit server (it has an SCM viewer URL).
 */
package com.galroto.ee;

import com.galroto.teamforge.api.scm.RepositoryDO;

public class GerritRepositorySite extends GitRepositorySite {

	public GerritRepositorySite(String siteUrl, RepositoryDO repositoryDO, String sshCloneUrl, String httpCloneUrl,
			String email, String name) {
		super(siteUrl, repositoryDO, sshCloneUrl, httpCloneUrl, email, name);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof GerritRepositorySite && getSshCloneUrl() != null
				&& getSshCloneUrl().equals(((GerritRepositorySite) obj).getSshCloneUrl());
	}

	@Override
	public int hashCode() {
		return getSshCloneUrl() == null ? 0 : getSshCloneUrl().hashCode();
	}

}
