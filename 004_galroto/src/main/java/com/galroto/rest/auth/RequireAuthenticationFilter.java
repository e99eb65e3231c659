/*
 * Applies only to resources annotated with RequireAuthentication and rejects any request whose
 * context is missing or anonymous before the resource method runs. A missing context throws
 * AUTH_INFO_MISSING; an anonymous one throws INVALID_TOKEN.
 */
package com.galroto.rest.auth;

import java.io.IOException;

import javax.annotation.Priority;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.ext.Provider;

@Priority(1999)
@RequireAuthentication
@Provider
public class RequireAuthenticationFilter implements ContainerRequestFilter {
	@Override
	public void filter(ContainerRequestContext requestContext) throws IOException {
		if (!(requestContext.getSecurityContext() instanceof AuthenticationContext)) {
			throw OAuthUnauthorizedException.AUTH_INFO_MISSING;
		}

		if (((AuthenticationContext) requestContext.getSecurityContext()).isAnonymous()) {
			throw OAuthUnauthorizedException.INVALID_TOKEN;
		}
	}
}
