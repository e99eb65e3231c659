package com.galroto.gerrit.repository.browser.filter;

import com.galroto.gerrit.annotations.GerritConfigurationHelper;
import com.galroto.gerrit.repository.browser.auth.EndpointAuthorizer;
import com.galroto.gerrit.repository.browser.auth.UserPrincipal;
import com.galroto.rest.auth.AuthenticationContext;
import com.galroto.rest.auth.OAuthUnauthorizedException;
import com.google.gerrit.extensions.registration.DynamicSet;
import com.google.gerrit.server.CurrentUser;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;

import javax.annotation.Priority;
import javax.ws.rs.ForbiddenException;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.ext.Provider;

import org.jboss.resteasy.spi.ResteasyProviderFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A JAX-RS request filter. Used to intercept authenticated requests and check
 * if the current user is authorized. The check is delegated to the first
 * endpoint authorizer that handles the requested endpoint; requests to
 * endpoints without an authorizer are denied.
 * The integration account is by default authorized.
 */
@Singleton
@Provider
@Priority(Priorities.AUTHORIZATION)
public class GerritAuthorizationFilter
        implements ContainerRequestFilter {

    private static final Logger
            LOG = LoggerFactory.getLogger(GerritAuthorizationFilter.class);

    private final String integrationUsername;
    private final DynamicSet<EndpointAuthorizer> authorizers;

    @Inject
    GerritAuthorizationFilter(final GerritConfigurationHelper configHelper, final DynamicSet<EndpointAuthorizer> authorizers) {
        this.integrationUsername = configHelper.getIntegrationAccountName();
        this.authorizers = authorizers;
    }

    /**
     * Intercepts an authenticated request and checks if current user is
     * authorized to make given request.
     *
     * @param requestContext a container request context
     */
    @Override
    public void filter(ContainerRequestContext requestContext) throws IOException {

        // Any security context not set by the authentication filters means there is no
        // authenticated user, so the request is rejected before the cast below.
        SecurityContext securityContext = requestContext.getSecurityContext();
        if (!(securityContext instanceof AuthenticationContext)) {
            LOG.error("User was not authenticated");
            throw OAuthUnauthorizedException.INVALID_REQUEST;
        }
        AuthenticationContext authenticationContext = (AuthenticationContext) securityContext;
        // Assumes the principal is a UserPrincipal. Any other type fails here with a
        // ClassCastException.
        UserPrincipal up = (UserPrincipal) authenticationContext.getUserPrincipal();

        CurrentUser user = up.getUser();

        // integration account is by default authorized
        if (this.integrationUsername.equalsIgnoreCase(user.getUserName()))
        {
            LOG.trace("Integration account {} is by default authorized.", this.integrationUsername);
            // The integration account skips every authorizer, but CurrentUser is still published,
            // just as on the normal path.
            ResteasyProviderFactory.pushContext(CurrentUser.class, user);
            return;
        }

        UriInfo uriInfo = requestContext.getUriInfo();
        boolean handled = false;

        // Only the first authorizer that handles the endpoint decides. If several handle the same
        // path, the order of iteration over the DynamicSet determines which one wins.
        for (EndpointAuthorizer authorizer : this.authorizers) {
            if(authorizer.isHandledEndpoint(uriInfo)) {
                handled = true;
                if(!authorizer.isRequestAuthorized(uriInfo, user)) {
                    traceAndThrowForbiddenException("User %s is not authorized to perform operation '%s'", user, uriInfo.getPath());
                }
                // Stop after the deciding authorizer so that a later one cannot overrule it.
                break;
            }
        }

        /*
        endpoints are expected to be handled by their authorizers; an endpoint without an authorizer
        is denied so that the missing authorizer becomes apparent.
         */
        if(!handled) {
            traceAndThrowForbiddenException("User %s requested not authorized endpoint '%s'", user, uriInfo.getPath());
        }

        // Reached only once the request is authorized. This makes CurrentUser injectable into the
        // resources for this request.
        ResteasyProviderFactory.pushContext(CurrentUser.class, user);
    }

    /**
     * Logs the formatted message at trace level and always throws ForbiddenException; it never
     * returns.
     */
    private String traceAndThrowForbiddenException(final String format, final Object... params) throws ForbiddenException {
        String msg = String.format(format, params);
        LOG.trace(msg);
        throw new ForbiddenException(msg);
    }
}
