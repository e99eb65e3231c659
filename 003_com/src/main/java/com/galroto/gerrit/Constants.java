/*
 * Holds shared constants: the prefix and patterns that recognize user, group and role identifiers,
 * one login error message, configuration key names with their defaults, and builders of SOAP WSDL
 * addresses. Each class is final with a private constructor, so none can be created. Each URL
 * builder normalizes the base with appendSlashIfNecessary, then adds the fixed service path and
 * its own suffix.
 */
package com.galroto.gerrit;

import java.util.regex.Pattern;

public final class Constants {
  public static final String ACCTIVE_ACCOUNT = "Active";
  public static final String CODE_SEARCH_USER_ACCOUNT = "scmviewer";
  public static final String TEAMFORGE_PREFIX = "teamforge";
  /**
   * Built from TEAMFORGE_PREFIX, so it is "teamforge:", and the patterns below start with the same
   * text.
   */
  public static final String TEAMFORGE_DOMAIN_PREFIX = TEAMFORGE_PREFIX + ":";
  /**
   * Each pattern needs one or more digits after its fixed text, so "teamforge:user12" fits the
   * user pattern while "teamforge:user" does not.
   */
  public static final Pattern IS_TEAMFORGE_USER = Pattern.compile("teamforge:user\\d+");
  public static final Pattern IS_TEAMFORGE_GROUP = Pattern.compile("teamforge:group\\d+");
  /**
   * A role needs two numeric parts, as in "teamforge:proj3:role7".
   */
  public static final Pattern IS_TEAMFORGE_ROLE = Pattern.compile("teamforge:proj\\d+:role\\d+");

  private Constants() {
  }

  public static final class ErrorMessages {
    public static final String AUTH_FAIL = "Error logging in.  Please verify the username and password.";

    private ErrorMessages() {
    }
  }

  public static final class Config {

    /**
     * Equals TEAMFORGE_PREFIX, so the plugin's settings are read from the "teamforge" section.
     */
    public static final String CONFIG_SECTION_NAME = TEAMFORGE_PREFIX;
    public static final String GERRIT_CONFIG_SECTION_NAME = "gerrit";
    public static final String MAIN_URL_PROPERTY = "url";
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    public static final String CREDENTIALS_CACHE = "credentialsCache";
    public static final String RECONNECT_INTERVAL = "reconnectInterval";
    public static final String CREDENTIALS_CACHE_TIME_OUT = "credentialsCacheTimeOut";
    public static final String EXTERNAL_SYSTEM_ID = "externalSystemId";
    public static final String SHARED_SECRET = "scmSharedSecret";
    public static final String REFRESH_TIMEOUT = "refreshTimeout";
    public static final String MAX_REMOTE_CALL_RETRY = "maxRemoteCallRetry";
    public static final String PARALLEL_REMOTE_CALL_LIMIT = "parallelRemoteCallLimit";
    public static final String SYNC_LISTEN_URL = "syncListenUrl";
    public static final String MAX_DIFF_SIZE = "maxDiffSize";
    public static final String JUMBO_PUSH_THRESHOLD = "jumboPushThreshold";
    public static final String ALLOW_PUSH_IF_TF_CONNECTION_IS_DOWN = "allowPushIfTeamForgeConnectionIsDown";
    public static final String FORCE_HISTORY_PROTECTION = "forceHistoryProtection";
    public static final String MAX_FILES_NO = "maxFilesNumber";
    /**
     * Default values used with the matching keys above when a key is absent.
     */
    public static final int DEFAULT_JUMBO_PUSH_THRESHOLD = 30;
    public static final int DEFAULT_MAX_DIFF_SIZE = 25000;
    public static final int DEFAULT_SYNC_SERVER_LISTEN_PORT = 9081;
    public static final int DEFAULT_MAX_FILES_NO = 250;
    public static final boolean DEFAULT_ALLOW_PUSH_WHEN_TF_IS_DOWN = false;
    public static final boolean DEFAULT_FORCE_HISTORY_PROTECTION = false;
    /**
     * These private parts are joined by the three builders below: the base, then the service path,
     * then one suffix.
     */
    private static final String SOAP_SERVICE_URL = "ce-soap60/services/";
    private static final String SOAP_WSDL_SUFIX = "GalroTo?wsdl";
    private static final String RBAC_WSDL_SUFIX = "RbacApp?wsdl";
    private static final String SCM_WSDL_SUFIX = "ScmApp?wsdl";

    private Config () { }

    /**
     * Example: base "base" or "base/" gives "base/ce-soap60/services/GalroTo?wsdl".
     */
    public static String getSoapUrl(String url) {
      return new StringBuilder().append(appendSlashIfNecessary(url))
          .append(SOAP_SERVICE_URL).append(SOAP_WSDL_SUFIX).toString();
    }
    /**
     * Same steps as getSoapUrl, ending in "RbacApp?wsdl" instead.
     */
    public static String getRbacUrl(String url) {
      return new StringBuilder().append(appendSlashIfNecessary(url))
          .append(SOAP_SERVICE_URL).append(RBAC_WSDL_SUFIX).toString();
    }
    /**
     * Same steps as getSoapUrl, ending in "ScmApp?wsdl" instead.
     */
    public static String getScmUrl(String url) {
      return new StringBuilder().append(appendSlashIfNecessary(url))
          .append(SOAP_SERVICE_URL).append(SCM_WSDL_SUFIX).toString();
    }

    /**
     * Adds at most one slash, and only when the base lacks a trailing one, so "base" and "base/"
     * give the same result. A null url throws NullPointerException at endsWith.
     */
    private static String appendSlashIfNecessary(String url) {
      if (!url.endsWith("/")) {
        return url + "/";
      } else {
        return url;
      }
    }

  }

}
