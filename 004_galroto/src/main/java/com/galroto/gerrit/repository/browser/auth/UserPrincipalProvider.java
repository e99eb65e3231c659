/*
 * Turns verified token claims into principals. The claims' subject is resolved through
 * GerritCurrentUserProvider, so an unknown or nobody subject still yields a principal wrapping the
 * anonymous user. The anonymous principal skips that lookup entirely.
 */
package com.galroto.gerrit.repository.browser.auth;

import com.galroto.rest.auth.OAuthPrincipalProvider;
import com.google.gerrit.server.AnonymousUser;
import com.google.gerrit.server.CurrentUser;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.nimbusds.jwt.ReadOnlyJWTClaimsSet;

public class UserPrincipalProvider implements OAuthPrincipalProvider {

	private final GerritCurrentUserProvider userProvider;
	private final Provider<AnonymousUser> anonymousProvider;

	@Inject
	UserPrincipalProvider(final GerritCurrentUserProvider userProvider, final Provider<AnonymousUser> anonymousProvider) {
		this.userProvider = userProvider;
		this.anonymousProvider = anonymousProvider;
	}

	@Override
	public UserPrincipal getPrincipal(final ReadOnlyJWTClaimsSet claimSet) {
		CurrentUser user = userProvider.apply(claimSet.getSubject());
		return new UserPrincipal(user);
	}

	@Override
	public UserPrincipal getAnonymousPrincipal() {
		// Unlike the claims path, no access path is set on this anonymous user.
		return new UserPrincipal(anonymousProvider.get());
	}
}
