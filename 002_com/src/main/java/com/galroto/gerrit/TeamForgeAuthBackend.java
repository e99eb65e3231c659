/*
 * Authenticates Gerrit HTTP and SSH requests against TeamForge and keeps a credentials cache and a
 * user data cache in step with the results. authenticate picks a path by request type. HTTP
 * requests use SSO (token or session) when SSO parameters are present, and username and password
 * otherwise. SSH requests use the public key when one is supplied, and the password otherwise.
 * Every TeamForge-checked path needs the user's data to allow account creation and an Active
 * status, and each path ends by building a user in the "teamforge" domain. The credentials cache
 * is consulted before TeamForge, and a success adds the password or the user's SSH keys through
 * the shared allKeysLoader.
 */
package com.galroto.gerrit;

import com.galroto.ce.soap60.webservices.cemain.UserSoapDO;
import com.galroto.gerrit.caches.CredentialsCache;
import com.galroto.gerrit.caches.UserDataCache;
import com.galroto.gerrit.providers.IntegrationUserEnsurer;
import com.galroto.gerrit.providers.UserSshKeyGetter;
import com.galroto.gerrit.teamforge.PrivateApi;
import com.galroto.gerrit.teamforge.Response;
import com.galroto.gerrit.teamforge.UserSoap;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.gerrit.common.auth.SshAuthRequest;
import com.google.gerrit.httpd.auth.HttpAuthRequest;
import com.google.gerrit.server.auth.AuthBackend;
import com.google.gerrit.server.auth.AuthException;
import com.google.gerrit.server.auth.AuthRequest;
import com.google.gerrit.server.auth.AuthUser;
import com.google.gerrit.server.auth.InvalidCredentialsException;
import com.google.gerrit.server.auth.MissingCredentialsException;
import com.google.gerrit.server.auth.UnknownUserException;
import com.google.gerrit.server.auth.UserNotAllowedException;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.security.PublicKey;

/**
 * This class provides the backend to handle all authentication. Currently it
 * supports:
 * 
 * <ul>
 * <li>Authenticate against TeamForge SOAP service with a given username and
 * password an handle the Gerrit caches for this.</li>
 * <li>Validate a TeamForge generated SSO (Single-Sign-On) user token with the
 * TeamForge SOAP web service and create or get the user accordingly.</li>
 * <li>Validate a TeamForge generated SSO (Single-Sign-On) session with the
 * TeamForge private web service and create or get the user accordingly.</li>
 * <li>Authenticate SSH requests with a public key or a passphrase.</li>
 * </ul>
 * 
 * This class implements {@link AuthBackend} that requires the implementation of
 * the authenticate method and the getdomain one. In this implementation we
 * provide authentication with username and password and with public key the
 * domain "teamforge" to authenticate against TeamForge service.
 * 
 */
@Singleton
public class TeamForgeAuthBackend implements AuthBackend {

	// Parameter names brought through SSO communication. These parameters are
	// read-only for the plugin.

	/**
	 * Username parameter name
	 */
	private static final String SF_USERNAME_PARAM = "sfUsername";

	/**
	 * SSO token parameter name.
	 */
	private static final String SF_LOGIN_TOKEN_PARAM = "sfLoginToken";
	/**
	 * SSO session parameter name.
	 */
	private static final String SSO_SESSION_PARAM = "us";

	private final UserSoap userSoap;
	private final PrivateApi privateApi;
	private final UserSshKeyGetter publicKeyGetter;
	private final CredentialsCache credentialsCache;
	/**
	 * Loads every SSH key of a user through publicKeyGetter; it is handed to the credentials cache
	 * so the cache can fill a user's keys itself.
	 */
	private final CredentialsCache.Loader allKeysLoader;
	private final UserDataCache userDataCache;

	/**
	 * Returns null when the parameter is absent. It is public so the SSO servlet reads the same
	 * parameter the backend checks.
	 */
	public static String getSsoUsername(HttpAuthRequest req) {
		return req.getRequest().getParameter(SF_USERNAME_PARAM);
	}

	public static String getSsoSession(HttpAuthRequest req) {
		return req.getRequest().getParameter(SSO_SESSION_PARAM);
	}

	/**
	 * The comparison is exact and case-sensitive, and a null status yields false rather than an
	 * exception.
	 */
	public static boolean isActive(UserSoapDO userData) {
		return "Active".equals(userData.getStatus());
	}

	@Inject
	TeamForgeAuthBackend(final UserSoap userSoap, PrivateApi privateApi,
			CredentialsCache credentialsCache,
			UserSshKeyGetter publicKeyGetter, UserDataCache userDataCache) {
		this.userSoap = userSoap;
		this.privateApi = privateApi;
		this.publicKeyGetter = publicKeyGetter;
		this.credentialsCache = credentialsCache;
		this.userDataCache = userDataCache;
		// Built once here so every cache fill uses the same loader; the inner class reads the
		// outer publicKeyGetter field.
		allKeysLoader = new CredentialsCache.Loader() {
			@Override
			public Iterable<PublicKey> load(String username) {
				return TeamForgeAuthBackend.this.publicKeyGetter.get(username);
			}
		};
	}

	@Override
	public String getDomain() {
		return "teamforge";
	}

	/**
	 * Any request type other than HTTP or SSH is treated as carrying no credentials.
	 */
	@Override
	public AuthUser authenticate(AuthRequest req) throws MissingCredentialsException,
			InvalidCredentialsException, UnknownUserException,
			UserNotAllowedException, AuthException {
		if (req instanceof HttpAuthRequest) {
			return authenticateUsingHttp((HttpAuthRequest) req);
		} else if (req instanceof SshAuthRequest) {
			return authenticateUsingSsh((SshAuthRequest) req);
		} else {
			throw new MissingCredentialsException();
		}
	}

	private AuthUser authenticateUsingHttp(HttpAuthRequest req)
			throws AuthException {
		// SSO takes precedence, so when SSO parameters are present the username and password on
		// the request are never checked.
		if (hasSsoToken(req)) {
			return authenticatUsingSso(req);
		} else {
			return authenticateUsingUserNameAndPassword(req.getUsername(),
					req.getPassword());
		}
	}

	private AuthUser authenticateUsingSsh(SshAuthRequest req)
			throws AuthException {
		String username = req.getUsername();
		PublicKey reqPubKey = req.getPubKey();
		// A missing key means a passphrase login, which reuses the password path with its cache
		// and TeamForge check.
		if (reqPubKey == null) {
			return authenticateUsingSshPassphase(req);
		} else {
			return authenticateUsingSshKey(username, reqPubKey);
		}
	}

	private boolean hasSsoToken(HttpAuthRequest req) {
		// True when both username and token are non-empty, or when a session value is non-empty; a
		// username without a token does not count on its own.
		return (!Strings.isNullOrEmpty(getSsoUsername(req)) && !Strings
				.isNullOrEmpty(getSsoToken(req)))
				|| !Strings.isNullOrEmpty(getSsoSession(req));
	}

	/**
	 * A missing token becomes an empty string and every slash is removed, so a token sent as a/b/c
	 * is checked as abc.
	 */
	private String getSsoToken(HttpAuthRequest req) {
		return Strings.nullToEmpty(
				req.getRequest().getParameter(SF_LOGIN_TOKEN_PARAM)).replace(
				"/", "");
	}

	private AuthUser authenticatUsingSso(HttpAuthRequest req)
			throws AuthException {
		String ssoToken = getSsoToken(req);
		String username = getSsoUsername(req);
		String ssoSession = getSsoSession(req);
		// The token is tried first; if TeamForge rejects it, a non-empty session value is still
		// tried before the request fails.
		if (!Strings.isNullOrEmpty(username) && !Strings.isNullOrEmpty(ssoToken)
				&& userSoap.loginWithToken(username, ssoToken)) {
			return authenticateUsingSso(username);
		} else if (!Strings.isNullOrEmpty(ssoSession)) {
			String usernameFromSession = privateApi
					.getUsernameForSession(ssoSession);
			if (!Strings.isNullOrEmpty(usernameFromSession)) {
				return authenticateUsingSso(usernameFromSession);
			}
		}
		throw new InvalidCredentialsException();
	}

	private AuthUser authenticateUsingSso(String username)
			throws AuthException {
		// Missing user data or a user who is not Active ends in InvalidCredentialsException, while
		// data that cannot create an account raises UserNotAllowedException.
		Optional<UserSoapDO> userData = userDataCache.renew(username);
		if (userData.isPresent()) {
			if (!IntegrationUserEnsurer
					.hasValidDataForAccountCreation(userData.get())) {
				throw new UserNotAllowedException();
			}
			if (isActiveCached(userData.get())) {
				// The cache receives the key loader so later SSH logins by this user can be
				// answered from cached keys.
				credentialsCache.addAllKeysIfNoneIsPresent(username,
						allKeysLoader);
				return createAuthUser(username);
			}
		}
		throw new InvalidCredentialsException();
	}

	private AuthUser authenticateUsingUserNameAndPassword(String username,
			String password) throws AuthException {
		// Null and empty are treated alike and raise MissingCredentialsException before any cache
		// or remote check.
		if (Strings.isNullOrEmpty(username) || Strings.isNullOrEmpty(password)) {
			throw new MissingCredentialsException();
		} else if (credentialsCache.verify(username, password)
				|| checkCredentialsWithTeamforge(username, password)) {
			// The cache check short-circuits, so a cached match never contacts TeamForge; after
			// either success the password is cached again and the key fill is offered.
			cacheUserCredentialsData(username, password);
			return createAuthUser(username);
		} else {
			throw new InvalidCredentialsException(String.format(
					"Invalid credentials for user %s", username));
		}
	}

	private boolean checkCredentialsWithTeamforge(String username,
			String password) throws AuthException {
		// Returns false when TeamForge rejects the password or the user data is missing or unfit
		// for account creation. A correct password for a user who is not Active throws
		// UserNotAllowedException instead.
		if (userSoap.checkCredentials(username, password)) {
			Optional<UserSoapDO> userData = userDataCache.renew(username);
			if (userData.isPresent()
					&& IntegrationUserEnsurer
							.hasValidDataForAccountCreation(userData.get())) {
				if (isActiveCached(userData.get())) {
					return true;
				} else {
					throw new UserNotAllowedException();
				}
			}
		}
		return false;
	}

	private AuthUser authenticateUsingSshPassphase(SshAuthRequest req)
			throws AuthException {
		return authenticateUsingUserNameAndPassword(req.getUsername(),
				req.getPassword());
	}

	private AuthUser authenticateUsingSshKey(String username,
			PublicKey reqPubKey) throws MissingCredentialsException,
			AuthException, InvalidCredentialsException {
		// A cached key match returns at once without contacting TeamForge or checking the user's
		// status.
		if (credentialsCache.verify(username, reqPubKey)) {
			return createAuthUser(username);
		}

		// The response holds an optional payload and an optional exception from the remote key
		// lookup.
		Response<Boolean> resp = publicKeyGetter.contains(username, reqPubKey);

		// No payload means the lookup gave no answer, which is reported as missing credentials.
		if (!resp.payload().isPresent()) {
			throw new MissingCredentialsException();
		}
		if (isConnectionException(resp)
				&& credentialsCache.verify(username, reqPubKey)) {
			return createAuthUserIfIsActive(username);
		}
		// The confirmed key is cached before the user's status is checked.
		if (resp.payload().get()) {
			credentialsCache.addKey(username, reqPubKey);
			return createAuthUserIfIsActive(username);
		}
		throw new InvalidCredentialsException();
	}

	/**
	 * Unlike createAuthUser, this renews the user data first. Missing or unfit data gives
	 * InvalidCredentialsException, and a user who is not Active gives UserNotAllowedException.
	 */
	private AuthUser createAuthUserIfIsActive(String username)
			throws InvalidCredentialsException, UserNotAllowedException {
		Optional<UserSoapDO> userData = userDataCache.renew(username);
		if (!userData.isPresent()) {
			throw new InvalidCredentialsException();
		}
		if (IntegrationUserEnsurer.hasValidDataForAccountCreation(userData
				.get())) {
			if (isActiveCached(userData.get())) {
				return IntegrationUserEnsurer.createDomainUser(username,
						getDomain());
			} else {
				throw new UserNotAllowedException();
			}
		}
		throw new InvalidCredentialsException();
	}

	private AuthUser createAuthUser(String username) {
		return IntegrationUserEnsurer.createDomainUser(username, getDomain());
	}

	/**
	 * A user who is not Active is dropped from the user data cache, so a later lookup does not
	 * reuse the cached entry.
	 */
	private boolean isActiveCached(UserSoapDO userData) {
		boolean isActive = isActive(userData);
		if (!isActive) {
			userDataCache.invalidate(userData.getUsername());
		}
		return isActive;
	}

	/**
	 * True only when the response holds an exception that reports itself as a connection failure.
	 */
	private boolean isConnectionException(Response<?> resp) {
		return resp.exception().isPresent()
				&& resp.exception().get().isConnectionException();
	}

	/**
	 * Stores the password and lets the cache load the user's SSH keys through allKeysLoader.
	 */
	private void cacheUserCredentialsData(String username, String password) {
		credentialsCache.put(username, password);
		credentialsCache.addAllKeysIfNoneIsPresent(username, allKeysLoader);
	}
}
