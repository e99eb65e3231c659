/*
 * Handles every request whose path begins with /2/projects and lets any user through; requests
 * with a null or empty path fall outside this authorizer.
 */
package com.galroto.gerrit.repository.browser.auth;

import com.google.common.base.Strings;
import com.google.gerrit.server.CurrentUser;

import javax.ws.rs.core.UriInfo;

public class ProjectAuthorizer implements EndpointAuthorizer {
	@Override
	public boolean isHandledEndpoint(final UriInfo uriInfo) {
		return !Strings.isNullOrEmpty(uriInfo.getPath()) && uriInfo.getPath().startsWith("/2/projects");
	}

	@Override
	public boolean isRequestAuthorized(final UriInfo uriInfo, final CurrentUser user) {
		return true;
	}
}
