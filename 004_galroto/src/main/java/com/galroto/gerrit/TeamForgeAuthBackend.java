/*
 * Authenticates users in the teamforge domain against TeamForge services. HTTP requests go to SSO
 * or username/password, and SSH requests go to password or public-key checks. Each path ends by
 * creating a domain user through IntegrationUserEnsurer or by throwing an AuthException subtype.
 * Two caches are shared across paths. credentialsCache holds passwords and public keys, so later
 * logins can succeed without calling TeamForge. userDataCache supplies user records through renew
 * for status checks, and a user found not Active is evicted from it. Any request other than HTTP
 * or SSH is treated as missing credentials.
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
import com.google.gerrit.common.auth.AuthException;
import com.google.gerrit.common.auth.AuthRequest;
import com.google.gerrit.common.auth.InvalidCredentialsException;
import com.google.gerrit.common.auth.MissingCredentialsException;
import com.google.gerrit.common.auth.SshAuthRequest;
import com.google.gerrit.common.auth.UserNotAllowedException;
import com.google.gerrit.httpd.auth.HttpAuthRequest;
import com.google.gerrit.server.auth.AuthBackend;
import com.google.gerrit.server.auth.AuthUser;
import com.google.gerrit.server.auth.UnknownUserException;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.security.PublicKey;

@Singleton
public class TeamForgeAuthBackend implements AuthBackend {

    /**
     * SSO values come from request parameters: sfUsername here, us for the session, and
     * sfLoginToken in getSsoToken.
     */
    public static String getSsoUsername(HttpAuthRequest req) {
        return req.getRequest().getParameter("sfUsername");
    }

    public static String getSsoSession(HttpAuthRequest req) {
        return req.getRequest().getParameter("us");
    }

    /**
     * Exact, case-sensitive match; any other status, including null, counts as inactive.
     */
    public static boolean isActive(UserSoapDO userData) {
        return "Active".equals(userData.getStatus());
    }

    private final UserSoap userSoap;
    private final PrivateApi privateApi;
    private final UserSshKeyGetter publicKeyGetter;
    private final CredentialsCache credentialsCache;
    /**
     * Loads all of a user's SSH public keys from publicKeyGetter; it is handed to credentialsCache
     * whenever keys may need filling in for a user.
     */
    private final CredentialsCache.Loader allKeysLoader;
    private final UserDataCache userDataCache;

    @Inject
    TeamForgeAuthBackend(UserSoap userSoap,
            PrivateApi privateApi,
            CredentialsCache credentialsCache,
            UserSshKeyGetter publicKeyGetter,
            UserDataCache userDataCache) {
        this.userSoap = userSoap;
        this.privateApi = privateApi;
        this.publicKeyGetter = publicKeyGetter;
        this.credentialsCache = credentialsCache;
        this.userDataCache = userDataCache;

        allKeysLoader = new CredentialsCache.Loader() {
            @Override
            public Iterable<PublicKey> load(String username) {
                return TeamForgeAuthBackend.this
                        .publicKeyGetter.get(username);
            }
        };
    }

    @Override
    public String getDomain() {
        return "teamforge";
    }

    @Override
    public AuthUser authenticate(AuthRequest authreq)
            throws MissingCredentialsException, InvalidCredentialsException,
            UnknownUserException, UserNotAllowedException, AuthException {

        if (authreq instanceof HttpAuthRequest) {
            return authenticateUsingHttp((HttpAuthRequest) authreq);
        }

        if (authreq instanceof SshAuthRequest) {
            return authenticateUsingSsh((SshAuthRequest) authreq);
        }

        throw new MissingCredentialsException();
    }

    private AuthUser authenticateUsingHttp(HttpAuthRequest authreq)
        throws AuthException {

        // An SSO token or session takes precedence, so any username and password in the same
        // request are ignored.
        if (hasSsoToken(authreq)) {
            return authenticatUsingSso(authreq);
        } else {
            return authenticateUsingUserNameAndPassword(
                    authreq.getUsername(), authreq.getPassword());
        }
    }

    private AuthUser authenticateUsingSsh(SshAuthRequest authreq)
            throws AuthException {
        String username = authreq.getUsername();
        PublicKey reqPubKey = authreq.getPubKey();

        // A request without a public key is handled as a password login over SSH.
        if (reqPubKey == null) {
            return authenticateUsingSshPassphase(authreq);
        } else {
            return authenticateUsingSshKey(username, reqPubKey);
        }
    }

    /**
     * && binds tighter than ||, so this reads as (username and token both non-empty) or session
     * non-empty. A session alone is enough, but a username with no token and no session is not.
     */
    private boolean hasSsoToken(HttpAuthRequest req) {
        return !Strings.isNullOrEmpty(getSsoUsername(req)) &&
                !Strings.isNullOrEmpty(getSsoToken(req)) ||
                !Strings.isNullOrEmpty(getSsoSession(req));
    }

    private String getSsoToken(HttpAuthRequest req) {
        // A missing parameter becomes empty and every slash is removed; for example a/b/c becomes
        // abc.
        return Strings.nullToEmpty(req.getRequest().getParameter("sfLoginToken"))
                .replace("/", "");
    }

    private AuthUser authenticatUsingSso(HttpAuthRequest req) throws AuthException {

        String ssoToken = getSsoToken(req);
        String username = getSsoUsername(req);
        String ssoSession = getSsoSession(req);

        // Token login is tried first; if it fails, control falls through to the session lookup
        // instead of throwing.
        if (!Strings.isNullOrEmpty(username) && !Strings.isNullOrEmpty(ssoToken)) {
            if (userSoap.loginWithToken(username, ssoToken)) {
                return authenticateUsingSso(username);
            }
        }
        if (!Strings.isNullOrEmpty(ssoSession)) {
            String usernameFromSession = privateApi.getUsernameForSession(ssoSession);
            if (!Strings.isNullOrEmpty(usernameFromSession)) {
                return authenticateUsingSso(usernameFromSession);
            }
        }

        // Reached when neither the token nor the session resolves to a user.
        throw new InvalidCredentialsException();
    }

    private AuthUser authenticateUsingSso(String username) throws AuthException {
        // The renewed record decides the outcome. Data unfit for account creation throws
        // UserNotAllowedException. An inactive user, or a missing record, ends in
        // InvalidCredentialsException, and the inactive user is also evicted by isActiveCached.
        Optional<UserSoapDO> userData = userDataCache.renew(username);
        if (userData.isPresent()) {
            if (!IntegrationUserEnsurer.hasValidDataForAccountCreation(userData.get())) {
                throw new UserNotAllowedException();
            } else if (isActiveCached(userData.get())) {
                // An SSO login supplies no key, so the user's keys are offered to the cache here
                // for later SSH key logins.
                credentialsCache.addAllKeysIfNoneIsPresent(username, allKeysLoader);
                return createAuthUser(username);
            }
        }

        throw new InvalidCredentialsException();
    }

    private AuthUser authenticateUsingUserNameAndPassword(String username, String password)
        throws AuthException {

        if (Strings.isNullOrEmpty(username) || Strings.isNullOrEmpty(password)) {
            throw new MissingCredentialsException();
        } else {
            // The cache is checked before TeamForge, and a cache hit succeeds without any status
            // check; on either success the password is cached again and keys are offered to the
            // cache.
            if (credentialsCache.verify(username, password)
                    || checkCredentialsWithTeamforge(username, password)) {
                    cacheUserCredentialsData(username, password);
                    return createAuthUser(username);
            } else {
                throw new InvalidCredentialsException(
                        String.format("Invalid credentials for user %s", username));
            }
        }
    }

    /**
     * Returns true only for valid credentials of an active user whose data is fit for account
     * creation. Valid credentials of an inactive user throw UserNotAllowedException. Missing or
     * unfit data returns false, which the caller turns into InvalidCredentialsException.
     */
    private boolean checkCredentialsWithTeamforge(String username, String password) throws AuthException {
        if (userSoap.checkCredentials(username, password)) {
            Optional<UserSoapDO> userData = userDataCache.renew(username);
            if (userData.isPresent() &&
                    IntegrationUserEnsurer.hasValidDataForAccountCreation(userData.get())) {
                if (isActiveCached(userData.get())) {
                    return true;
                } else {
                    throw new UserNotAllowedException();
                }
            }
        }
        return false;
    }

    private AuthUser authenticateUsingSshPassphase(SshAuthRequest authreq)
        throws AuthException {
            return authenticateUsingUserNameAndPassword(authreq.getUsername(), authreq.getPassword());
    }

    private AuthUser authenticateUsingSshKey(String username,
            PublicKey reqPubKey)
                throws MissingCredentialsException, AuthException,
                InvalidCredentialsException {

        // A key already cached for the user authenticates without contacting TeamForge or checking
        // status.
        if (credentialsCache.verify(username, reqPubKey)) {
            return createAuthUser(username);
        }

        Response<Boolean> resp = publicKeyGetter.contains(username, reqPubKey);
        // A response without a payload is treated as missing credentials.
        if (!resp.payload().isPresent()) {
            throw new MissingCredentialsException();
        }
        if (isConnectionException(resp) &&
                credentialsCache.verify(username, reqPubKey)) {
            return createAuthUserIfIsActive(username);
        } else if (resp.payload().get()) {
            // A positive answer adds the key to the cache before the user's status is checked.
            credentialsCache.addKey(username, reqPubKey);
            return createAuthUserIfIsActive(username);
        } else {
            // A negative answer from TeamForge rejects the key.
            throw new InvalidCredentialsException();
        }
    }

    /**
     * Maps renewed user data to an outcome. No data gives InvalidCredentialsException, and fit
     * data with status Active gives a domain user. Fit data of an inactive user gives
     * UserNotAllowedException and evicts the record. Unfit data gives InvalidCredentialsException.
     */
    private AuthUser createAuthUserIfIsActive(String username)
            throws InvalidCredentialsException, UserNotAllowedException {
        Optional<UserSoapDO> userData = userDataCache.renew(username);

        if (!userData.isPresent()) {
            throw new InvalidCredentialsException();
        }
        if (IntegrationUserEnsurer.hasValidDataForAccountCreation(userData.get())) {
            if (isActiveCached(userData.get())) {
                return IntegrationUserEnsurer.createDomainUser(username,
                        getDomain());
            } else {
                throw new UserNotAllowedException();
            }
        } else {
            throw new InvalidCredentialsException();
        }
    }

    private AuthUser createAuthUser(String username) {
        return IntegrationUserEnsurer.createDomainUser(username, getDomain());
    }

    /**
     * Side effect: a user who is not Active is evicted from userDataCache, using the username
     * taken from the record.
     */
    private boolean isActiveCached(UserSoapDO userData) {
        boolean isActive = isActive(userData);
        if (!isActive) {
            userDataCache.invalidate(userData.getUsername());
        }
        return isActive;
    }

    /**
     * True only when the response carries an exception that reports itself as a connection
     * exception.
     */
    private boolean isConnectionException(Response<?> resp) {
        return resp.exception().isPresent() &&
                resp.exception().get().isConnectionException();
    }

    /**
     * Stores the password, then gives the cache allKeysLoader so it can fill in the user's SSH
     * keys.
     */
    private void cacheUserCredentialsData(String username, String password) {
        credentialsCache.put(username, password);
        credentialsCache.addAllKeysIfNoneIsPresent(username, allKeysLoader);
    }
}
