/*
 * Runs as a task that makes sure the configured integration user has a Gerrit account and
 * server-admin capability. If the account cache has no account for that name, it fetches the
 * user's data from TeamForge and builds an AuthUser in the "teamforge" domain. It converts the
 * data to UserData, creates the account and reads it back from the cache. Whether the account
 * existed or was just created, it is then passed to AdministrateServerCapabilityEnsurer. The
 * static helpers are public so other code can reuse the same checks and conversion.
 */
package com.galroto.gerrit.providers;

import com.galroto.ce.soap60.webservices.cemain.UserSoapDO;
import com.galroto.gerrit.annotations.TeamForgeIntegrationUser;
import com.galroto.gerrit.teamforge.Response;
import com.galroto.gerrit.teamforge.UserSoap;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.google.gerrit.common.auth.AuthException;
import com.google.gerrit.common.auth.MissingCredentialsException;
import com.google.gerrit.common.auth.UserNotAllowedException;
import com.google.gerrit.server.account.AccountCache;
import com.google.gerrit.server.account.AccountException;
import com.google.gerrit.server.account.AccountManager;
import com.google.gerrit.server.account.AccountState;
import com.google.gerrit.server.auth.AuthUser;
import com.google.gerrit.server.auth.UserData;
import com.google.inject.Inject;
import com.google.inject.Singleton;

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
   * Only the email is checked; a user with a name but a null or empty email gives false.
   */
  public static boolean hasValidDataForAccountCreation(UserSoapDO userData) {
    // need at least email for account creation
    return !Strings.isNullOrEmpty(userData.getEmail());
  }

  public static AuthUser createDomainUser(final String username, final String domain) {
    // The external UUID combines domain and username, and the username is also used as the user
    // name.
    return new AuthUser(AuthUser.UUID.create(domain, username), username);
  }

  public static UserData translateToUserData(AuthUser user, UserSoapDO data) {
    final UserData.Builder builder = new UserData.Builder(data.getUsername());
    builder.setDisplayName(data.getFullName());
    builder.setEmailAddress(data.getEmail());
    builder.setExternalId(user.getUUID().uuid());

    // alternate mails are additional so remove the preferred one.
    HashSet<String> alternateEmails =
        Sets.newHashSet(data.getAlternateEmail1(), data.getAlternateEmail2(), data.getAlternateEmail3());
    // For example, with email a@x and alternates a@x and b@x, the set becomes {b@x}; duplicate
    // alternates collapse because it is a set.
    alternateEmails.remove(data.getEmail());
    builder.setAlternateEmails(alternateEmails);
    return builder.build();
  }

  @Inject
  IntegrationUserEnsurer(AccountCache accountCache,
      AccountManager accountManager, UserSoap userSoap,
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
    AccountState account = accountCache.getByUsername(integrationUser);
    // A null result means no account exists yet for this username.
    if (account == null) {
      LOG.info("Creating account for TeamForge integration user: {}", integrationUser);
      try {
        UserSoapDO userSoapDO = getUserDataFromTeamForge(integrationUser);
        AuthUser user = createDomainUser(integrationUser, "teamforge");
        UserData userData = translateToUserData(user, userSoapDO);
        accountManager.create(user, userData);
      } catch (AuthException | AccountException e) {
        throw new RuntimeException("Cannot crate integration user account", e);
      }

      // Read again so the admin step receives the account state of the account just created.
      account = accountCache.getByUsername(integrationUser);
    }

    // Runs for existing and newly created accounts alike.
    serverAdminEnsurer.ensure(account);
  }

  private UserSoapDO getUserDataFromTeamForge(String username) throws AuthException {
    // A null or empty name is rejected before any TeamForge call.
    if (Strings.isNullOrEmpty(username)) {
      throw new MissingCredentialsException("Empty integration user name was provided");
    }

    Response<UserSoapDO> soapUserData = userSoap.getUserData(username);
    // This fails only when there is no payload and an exception is present. No payload and no
    // exception falls through to validation, which then rejects it as not allowed.
    if (!soapUserData.payload().isPresent() && soapUserData.exception().isPresent()) {
      String msg =
          String.format("Cannot find data for integration user %s in TeamForge.", username);
      throw new AuthException(msg, soapUserData.exception().get().get());
    }

    // Fails when the payload is absent or has no email.
    if (!validateUserData(soapUserData.payload())) {
      throw new UserNotAllowedException(String.format(
          "Integration user %s has no data or no email address in TF", username));
    }

    return soapUserData.payload().get();
  }

  /**
   * True only when data is present and has an email, as checked by hasValidDataForAccountCreation.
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
