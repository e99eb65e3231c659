/*
 * Wraps a Gerrit CurrentUser as a java.security.Principal; the name is the username of an
 * identified user, and every other kind of user is named anonymous.
 */
package com.galroto.gerrit.repository.browser.auth;

import com.google.gerrit.server.CurrentUser;
import com.google.gerrit.server.IdentifiedUser;
import com.google.inject.Inject;

import java.security.Principal;

public class UserPrincipal implements Principal {

	private final CurrentUser user;

	@Inject
	public UserPrincipal(final CurrentUser user) {
		this.user = user;
	}

	@Override
	public String getName() {
		if (user instanceof IdentifiedUser) {
			return ((IdentifiedUser) user).getUserName();
		}
		return "anonymous";
	}

	public CurrentUser getUser() {
		return user;
	}
}
