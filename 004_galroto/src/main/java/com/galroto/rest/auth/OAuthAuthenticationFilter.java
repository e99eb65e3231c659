/*
 * Authenticates a request from an OAuth bearer token, taken from the Authorization header or else
 * from the access_token query parameter. The token goes to the AccessTokenParser, and the verified
 * claims decide whether a new AuthenticationContext gets the anonymous principal or a named one.
 * Priority 1000 runs it before the anonymous filter (1998) and the authentication check (1999), so
 * both see any context it sets.
 */
package com.galroto.rest.auth;

import com.galroto.rest.auth.oauth.AccessTokenParser;
import com.galroto.rest.auth.oauth.BearerAccessToken;
import com.nimbusds.jwt.ReadOnlyJWTClaimsSet;

import java.io.IOException;
import java.util.Collection;

import javax.annotation.Priority;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.ext.Provider;

@Priority(1000)
@Provider
public class OAuthAuthenticationFilter implements ContainerRequestFilter {
    public static final String AUTHENTICATION_SCHEME = "OAuth2";

    private final OAuthPrincipalProvider principalProvider;
    private final AccessTokenParser tokenParser;

    public OAuthAuthenticationFilter(OAuthPrincipalProvider principalProvider,
                                     AccessTokenParser tokenParser) {
        this.principalProvider = principalProvider;
        this.tokenParser = tokenParser;
    }

    /**
     * A header that is not a Bearer header, such as "Basic abc", yields no token and falls through
     * to the query parameter; an empty parameter counts as absent.
     */
    private static BearerAccessToken findToken(ContainerRequestContext request) {
        String authorizationHeader = request.getHeaderString(HttpHeaders.AUTHORIZATION);
        if (authorizationHeader != null) {
            BearerAccessToken token = BearerAccessToken.fromAuthorizationHeader(authorizationHeader);
            if (token != null)
                return token;
        }

        String parameter = request.getUriInfo().getQueryParameters().getFirst("access_token");
        if (parameter != null && !parameter.isEmpty())
            return BearerAccessToken.fromString(parameter);

        return null;
    }

    @Override
    public void filter(ContainerRequestContext requestContext) throws IOException {
        // A context set by an earlier filter is kept as it is.
        if (!(requestContext.getSecurityContext() instanceof AuthenticationContext)) {
            BearerAccessToken token = findToken(requestContext);
            // With no token the context stays unset, which leaves the anonymous filter to supply
            // one.
            if (token == null)
                return;

            // Throws OAuthUnauthorizedException on parsing failure.
            ReadOnlyJWTClaimsSet claimsSet = tokenParser.parse(token.getAccessToken());

            boolean ssl = requestContext.getUriInfo().getRequestUri().getScheme().equalsIgnoreCase("https");

            Object amr = claimsSet.getCustomClaim("amr");
            // The amr claim must be a non-empty collection for a named principal; a valid token
            // without it gets the anonymous principal, with the third argument true.
            if (amr == null || ((Collection) amr).isEmpty()) {
                // Token is valid but not the authorization - anonymous authorization.
                // Allow anonymous calls, verify with @RequireAuthentication
                requestContext.setSecurityContext(new AuthenticationContext(
                        AUTHENTICATION_SCHEME,
                        ssl,
                        true,
                        principalProvider.getAnonymousPrincipal()));
            }
            else {
                requestContext.setSecurityContext(new AuthenticationContext(
                        AUTHENTICATION_SCHEME,
                        ssl,
                        false,
                        principalProvider.getPrincipal(claimsSet)));
            }
        }
    }
}
