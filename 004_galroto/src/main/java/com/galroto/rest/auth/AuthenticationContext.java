package com.galroto.rest.auth;

import java.security.Principal;

import javax.ws.rs.core.SecurityContext;

/**
 * The security context the authentication filters put on a request: the scheme that
 * authenticated it, whether it came over https, whether the principal is anonymous, and the
 * principal itself. It grants no roles.
 */
public class AuthenticationContext implements SecurityContext {
	private final String authenticationScheme;
	private final boolean secure;
	private final boolean anonymous;
	private final Principal principal;

	public AuthenticationContext(String authenticationScheme, boolean secure,
			boolean anonymous, Principal principal) {
		this.authenticationScheme = authenticationScheme;
		this.secure = secure;
		this.anonymous = anonymous;
		this.principal = principal;
	}

	@Override
	public Principal getUserPrincipal() {
		return principal;
	}

	@Override
	public boolean isUserInRole(String role) {
		return false;
	}

	@Override
	public boolean isSecure() {
		return secure;
	}

	@Override
	public String getAuthenticationScheme() {
		return authenticationScheme;
	}

	public boolean isAnonymous() {
		return anonymous;
	}
}
