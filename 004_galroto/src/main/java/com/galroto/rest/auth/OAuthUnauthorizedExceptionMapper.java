/*
 * Turns an OAuthUnauthorizedException into a 401 response whose JSON body is the exception's
 * resource and whose Bearer WWW-Authenticate challenge names the required scopes and the
 * exception's code.
 */
package com.galroto.rest.auth;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class OAuthUnauthorizedExceptionMapper implements ExceptionMapper<OAuthUnauthorizedException> {
    private final String[] requiredScopes;

    public OAuthUnauthorizedExceptionMapper(String[] requiredScopes) {
        this.requiredScopes = requiredScopes;
    }

    /**
     * Single-scope shortcut; the scope is wrapped in a one-element array.
     */
    public OAuthUnauthorizedExceptionMapper(String requiredScope) {
        this.requiredScopes = new String[]{ requiredScope };
    }

    /**
     * Scopes are joined with single spaces: for {"read", "write"} and code invalid_token the
     * result is Bearer scope="read write", error="invalid_token", while a null code, as with
     * AUTH_INFO_MISSING, gives Bearer scope="read write".
     */
    private String createChallenge(String code) {
        StringBuilder requiredScopesList = new StringBuilder();
        for (String scope : requiredScopes) {
            if (requiredScopesList.length() > 0)
                requiredScopesList.append(' ');
            requiredScopesList.append(scope);
        }

        if (code != null) {
            return String.format("Bearer scope=\"%s\", error=\"%s\"",
                    requiredScopesList.toString(), code);
        } else {
            return String.format("Bearer scope=\"%s\"", requiredScopesList.toString());
        }
    }

    @Override
    public Response toResponse(OAuthUnauthorizedException exception) {
        return Response.status(Response.Status.UNAUTHORIZED).entity(exception.toResource())
                .header(HttpHeaders.WWW_AUTHENTICATE, createChallenge(exception.getCode()))
                .type(MediaType.APPLICATION_JSON).build();
    }
}
