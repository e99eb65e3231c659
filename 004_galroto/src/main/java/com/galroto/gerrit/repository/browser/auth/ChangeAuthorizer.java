/*
 * Claims requests whose non-empty path starts with /2/changes and permits every such request for
 * any user, anonymous included; a null or empty path is not claimed.
 */
package com.galroto.gerrit.repository.browser.auth;

import com.google.common.base.Strings;
import com.google.gerrit.server.CurrentUser;

import javax.ws.rs.core.UriInfo;

public class ChangeAuthorizer implements EndpointAuthorizer {
	@Override
	public boolean isHandledEndpoint(final UriInfo uriInfo) {
		return !Strings.isNullOrEmpty(uriInfo.getPath()) && uriInfo.getPath().startsWith("/2/changes");
	}

	@Override
	public boolean isRequestAuthorized(final UriInfo uriInfo, final CurrentUser user) {
		return true;
	}
}
