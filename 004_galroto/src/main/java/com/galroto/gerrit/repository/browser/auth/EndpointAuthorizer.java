package com.galroto.gerrit.repository.browser.auth;

import com.google.gerrit.server.CurrentUser;

import javax.ws.rs.core.UriInfo;

/**
 * An implementation first claims a request by its path. It then decides whether the current user
 * may go on to the service call.
 */
public interface EndpointAuthorizer {

	/**
	 * @param uriInfo the requested endpoint
	 * @return true if the authorizer can handle this endpoint, false otherwise
	 */
	boolean isHandledEndpoint(final UriInfo uriInfo);

	/**
	 * Do an intermediate authorization step before we reach the actual service call.
	 * Only called and relevant for context free operations.
	 *
	 * @param uriInfo the requested endpoint
	 * @param user current user
	 * @return true if the authorizer allows this operation, false otherwise
	 */
	boolean isRequestAuthorized(final UriInfo uriInfo, final CurrentUser user);
}
