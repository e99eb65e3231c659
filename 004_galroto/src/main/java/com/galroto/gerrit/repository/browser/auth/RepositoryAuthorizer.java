/*
 * Guards endpoints under /2/repos/. A request passes only when it carries exactly one non-empty
 * repo_key path parameter naming an existing, non-hidden project that the user either sees in full
 * or owns. Each failed check logs at trace level and denies.
 */
package com.galroto.gerrit.repository.browser.auth;

import com.google.common.base.Strings;
import com.google.gerrit.common.ProjectUtil;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.CurrentUser;
import com.google.gerrit.server.project.ProjectCache;
import com.google.gerrit.server.project.ProjectControl;
import com.google.gerrit.server.project.ProjectState;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.List;

import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class RepositoryAuthorizer implements EndpointAuthorizer {
	private static final Logger LOG = LoggerFactory.getLogger(RepositoryAuthorizer.class);

	private final ProjectCache projectCache;

	@Inject
	RepositoryAuthorizer(final ProjectCache projectCache) {
		this.projectCache = projectCache;
	}

	@Override
	public boolean isHandledEndpoint(final UriInfo uriInfo) {
		return !Strings.isNullOrEmpty(uriInfo.getPath()) && uriInfo.getPath().startsWith("/2/repos/");
	}

	@Override
	public boolean isRequestAuthorized(final UriInfo uriInfo, final CurrentUser user) {
		List<String> repositories = uriInfo.getPathParameters().get("repo_key");
		// Zero values and several values are both rejected, since neither names a single project
		// to check.
		if (repositories == null || repositories.isEmpty() || repositories.size() > 1) {
			LOG.trace("User {} is not authorized to perform context free operation '{}'", user, uriInfo.getPath());
			return false;
		}
		String repository = repositories.get(0);
		if (Strings.isNullOrEmpty(repository)) {
			LOG.trace("User {} is not authorized for context free operation", user);
			return false;
		}

		// wrap repository in a NameKey and check access permissions based on the CurrentUser's access
		ProjectState projectState = projectCache.get(new Project.NameKey(ProjectUtil.stripGitSuffix(repository)));
		// A null state means the cache knows no project of that name; stripping the git suffix
		// first lets repo.git and repo resolve to the same project.
		if (projectState == null) {
			LOG.trace("Project {} doesn't exist", repository);
			return false;
		}

		// Fully qualified because the imported ProjectState is the server-side class, not this
		// state enum.
		if (com.google.gerrit.extensions.client.ProjectState.HIDDEN.equals(projectState.getProject().getState())) {
			LOG.trace("Project {} is hidden", repository);
			return false;
		}

		ProjectControl userControl = projectState.controlFor(user);
		// Seeing all refs or owning the project is enough; a user who sees only some refs is
		// denied.
		return userControl.allRefsAreVisible() || userControl.isOwner();
	}
}
