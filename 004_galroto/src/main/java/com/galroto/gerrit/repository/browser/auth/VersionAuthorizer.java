/*
 * Claims exactly two paths, the root and the documentation page, and permits them regardless of
 * who is asking.
 */
package com.galroto.gerrit.repository.browser.auth;

import com.google.common.base.Strings;
import com.google.gerrit.server.CurrentUser;
import com.google.inject.Singleton;

import javax.ws.rs.core.UriInfo;

@Singleton
public class VersionAuthorizer implements EndpointAuthorizer {
	/**
	 * Compared with equals, so subpaths such as /documentation/x are not claimed here.
	 */
	private final String DOCUMENTATION = "/documentation";

	@Override
	public boolean isHandledEndpoint(final UriInfo uriInfo) {
		return !Strings.isNullOrEmpty(uriInfo.getPath()) && (uriInfo.getPath().equals("/") || uriInfo.getPath().equals(DOCUMENTATION));
	}

	@Override
	public boolean isRequestAuthorized(final UriInfo uriInfo, final CurrentUser user) {
		// both handled endpoints are allowed for every user
		return true;
	}
}
