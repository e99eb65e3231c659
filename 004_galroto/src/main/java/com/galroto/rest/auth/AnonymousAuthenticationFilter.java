/*
 * Gives a request that still has no AuthenticationContext one built from the provider's anonymous
 * principal, with the "Anonymous" scheme and the secure flag set when the request URI scheme is
 * https. JAX-RS runs lower priority values first, so priority 1998 places it after the OAuth
 * filter at 1000.
 */
package com.galroto.rest.auth;

import java.io.IOException;

import javax.annotation.Priority;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.ext.Provider;

@Priority(1998)
@Provider
public class AnonymousAuthenticationFilter implements ContainerRequestFilter {
	public static final String AUTHENTICATION_SCHEME = "Anonymous";

	private final AnonymousPrincipalProvider principalProvider;

    public AnonymousAuthenticationFilter(
            AnonymousPrincipalProvider principalProvider) {
        this.principalProvider = principalProvider;
    }

	@Override
	public void filter(ContainerRequestContext requestContext) throws IOException {
		if (!(requestContext.getSecurityContext() instanceof AuthenticationContext)) {
			requestContext.setSecurityContext(new AuthenticationContext(
			        AUTHENTICATION_SCHEME,
			        requestContext.getUriInfo().getRequestUri().getScheme().equalsIgnoreCase("https"),
			        true,
			        principalProvider.getAnonymousPrincipal()));
		}
	}
}
