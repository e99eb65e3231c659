/*
 * Makes sure the configured TeamForge integration user has a Gerrit account and server
 * administration rights, and runs as a Runnable. If the account cache has no account for that
 * username, the user's profile is fetched from TeamForge. The profile is turned into Gerrit user
 * data under a teamforge-domain external id and passed to the account manager's authenticate,
 * which creates the account, after which the cache is read again. The found or new account is then
 * handed to the capability ensurer.
 */
package com.galroto.gerrit.providers;

import com.galroto.ce.soap60.webservices.cemain.UserSoapDO;
import com.galroto.gerrit.annotations.TeamForgeIntegrationUser;
import com.galroto.gerrit.teamforge.ExceptionWrapper;
import com.galroto.gerrit.teamforge.Response;
import com.galroto.gerrit.teamforge.UserSoap;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.galroto.gerrit.AccountUserUtil;
import com.google.gerrit.server.account.AccountCache;
import com.google.gerrit.server.account.AccountException;
import com.google.gerrit.server.account.AccountManager;
import com.google.gerrit.server.account.AccountState;
import com.google.gerrit.server.auth.AuthException;
import com.google.gerrit.server.auth.AuthUser;
import com.google.gerrit.server.auth.MissingCredentialsException;
import com.google.gerrit.server.auth.UserNotAllowedException;
import com.google.gerrit.server.auth.UserData;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;
import java.util.HashSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class IntegrationUserEnsurer implements Runnable {
  private static Logger LOG = LoggerFactory.getLogger(IntegrationUserEnsurer.class);
  private final String integrationUser;
  private final AccountCache accountCache;
  private final AccountManager accountManager;
  private final UserSoap userSoap;
  private final AdministrateServerCapabilityEnsurer serverAdminEnsurer;

  /**
   * An email address is the only field required; a null or empty one rejects the profile.
   */
  public static boolean hasValidDataForAccountCreation(UserSoapDO userData) {
    return !Strings.isNullOrEmpty(userData.getEmail());
  }
  /**
   * The external id joins domain and username with a colon; for example, domain teamforge and user
   * ci give teamforge:ci.
   */
  public static AuthUser createDomainUser(String username, String domain) {
    return new AuthUser(AuthUser.UUID.create(domain + ":" + username), username);
  }

  public static UserData translateToUserData(AuthUser user, UserSoapDO data) {
    UserData.Builder builder = new UserData.Builder(user.getUsername());
    builder.setDisplayName(data.getFullName());
    builder.setEmailAddress(data.getEmail());
    builder.setExternalId(user.getUUID().uuid());
    // Alternates are gathered into a set so repeats collapse to one, and the primary address is
    // then removed. For example, alternates x, y, x with primary y leave only x.
    HashSet<String> alternateEmails = Sets.newHashSet(data.getAlternateEmail1(),
        data.getAlternateEmail2(),
        data.getAlternateEmail3());
    alternateEmails.remove(data.getEmail());
    builder.setAlternateEmails(alternateEmails);
    return builder.build();
  }

  @Inject
  IntegrationUserEnsurer(AccountCache accountCache,
                         AccountManager accountManager,
                         UserSoap userSoap,
                         AdministrateServerCapabilityEnsurer serverAdminEnsurer,
                         @TeamForgeIntegrationUser String integrationUser) {
    this.accountCache = accountCache;
    this.accountManager = accountManager;
    this.userSoap = userSoap;
    this.integrationUser = integrationUser;
    this.serverAdminEnsurer = serverAdminEnsurer;
  }

  @Override
  public void run() {
    ensure();
  }

  private void ensure() {
    // A null state from the cache means no account exists yet under this username.
    AccountState account = accountCache.getByUsername(integrationUser);
    if (account == null) {
      LOG.info("Creating account for TeamForge integration user: {}", integrationUser);
      try {
        UserSoapDO userSoapDO = getUserDataFromTeamForge(integrationUser);
        AuthUser user = createDomainUser(integrationUser, "teamforge");
        UserData userData = translateToUserData(user, userSoapDO);
        // The account is created through authenticate, using a request built from the domain user
        // and the translated data.
        accountManager.authenticate(AccountUserUtil.newAuthRequest(user, userData));
      } catch (AuthException | AccountException | IOException e) {
        // Any lookup, validation or creation failure becomes an unchecked exception, so run()
        // aborts and the admin capability step is not reached.
        throw new RuntimeException("Cannot crate integration user account", e);
      }
      // Read again after creation so the capability ensurer gets the stored account state.
      account = accountCache.getByUsername(integrationUser);
    }
    serverAdminEnsurer.ensure(account);
  }


  private UserSoapDO getUserDataFromTeamForge(String username) throws AuthException {
    if (Strings.isNullOrEmpty(username)) {
      throw new MissingCredentialsException("Empty integration user name was provided");
    }
    Response<UserSoapDO> soapUserData = userSoap.getUserData(username);
    // An error is raised here only when the payload is absent and an exception is present. An
    // absent payload without an exception falls through to the validation below, which rejects it.
    if (!soapUserData.payload().isPresent() && soapUserData.exception().isPresent()) {
      String msg = String.format("Cannot find data for integration user %s in TeamForge.", username);
      // The value inside the response's exception is unwrapped with a second get and passed as the
      // cause.
      throw new AuthException(msg, soapUserData.exception().get().get());
    }
    if (!validateUserData(soapUserData.payload())) {
      throw new UserNotAllowedException(
          String.format("Integration user %s has no data or no email address in TF", username));
    }
    return soapUserData.payload().get();
  }

  /**
   * Fails for an absent profile or one with no email address.
   */
  private boolean validateUserData(Optional<UserSoapDO> userData) {
    if (!userData.isPresent()) {
      return false;
    }
    if (!hasValidDataForAccountCreation(userData.get())) {
      return false;
    }
    return true;
  }
}
