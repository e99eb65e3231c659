package com.galroto.gerrit;

import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Holder for plug-in wide names and defaults; final with a private constructor, so it is never
 * instantiated. Gerrit-side names are built as "teamforge:" plus an id, e.g. a role name matching
 * IS_TEAMFORGE_ROLE looks like "teamforge:proj12:role3". The patterns carry no anchors, so whether
 * they must match the whole name depends on the caller using matches() rather than find().
 */
public final class Constants {

  /**
   * Status string kept under this constant name as it stands; its value is the literal "Active".
   */
  public static final String ACCTIVE_ACCOUNT = "Active";

  //Account that has same access and rights to all projects, even TF-Projects ones.
  public static final String CODE_SEARCH_USER_ACCOUNT = "scmviewer";

  // Account that has same rights and access as site admins
  public static final String REPLICATION_USER_ACCOUNT = "gerrit";

  /**
   * Equals TEAMFORGE_MANAGED_PROJECTS_NAME plus a trailing slash, so changing one without the
   * other makes the prefix stop matching child projects of that parent.
   */
  public static final String PARENT_PROJECT_PREFIX = "TF-Projects/";

  // internal prefix for groups managed by the plug-in
  public static final String TEAMFORGE_PREFIX = "teamforge";

  // prefix for an user managed by gerrit plugin
  public static final String TEAMFORGE_DOMAIN_PREFIX = TEAMFORGE_PREFIX +':';

  // name of the site admins group
  public static final String TEAMFORGE_SITE_ADMINS_SUFIX = "site_admins";

  // name of the replication group
  public static final String TEAMFORGE_REPLICATION_SUFIX =
      "replication";

  /**
   * Declared as Object, not String, so it cannot be passed where a String is required without a
   * cast or toString(). String concatenation still yields "non-restricted_users".
   */
  public static final Object TEAMFORGE_NON_RESTRICTED_USER_SUFFIX =
      "non-restricted_users";

  // infix of a TeamForge.Group that represents the set of project
  // auto-generated group that contains the TeamForge project admins
  public static final String TEAMFORGE_PROJECT_ADMIN_INFIX = "proj_admin";

  // infix of a TeamForge.Group that represents the set of project
  // auto-generated group that contains the TeamForge project members
  public static final String TEAMFORGE_PROJECT_MEMBER_INFIX = "proj_member";


  // infix of a TeamForge.Group that represents the set of project
  // auto-generated group that contains the TeamForge direct project members
  // not being member of subproject or excluded team
  public static final String TEAMFORGE_DIRECT_PROJECT_MEMBER_INFIX =
      "direct_proj_member";

  // infix of a TeamForge.Group that represents the set of all site wide
  // generated groups that contains the TeamForge site wide roles
  public static final String TEAMFORGE_SITE_WIDE_INFIX = "site_wide";

  // infix of a TeamForge.Group that represents the set of all project
  // generated groups that contain the users that are members of
  // a TeamForge team
  public static final String TEAMFORGE_TEAM_INFIX = "team";

  // pattern matching the group TeamForge group entity ids
  public static final String GROUP_PATTERN = "group\\d+";

  // pattern matching the project TeamForge project entity ids
  public static final String PROJECT_PATTERN = "proj\\d+";

  // pattern matching the TeamForge role entity ids
  public static final String ROLE_PATTERN = "role\\d+";

  // pattern matching the TeamForge team entity ids
  public static final String TEAM_PATTERN = "team\\d+";

  // pattern matching full names of TeamForge users within Gerrit
  public static final Pattern IS_TEAMFORGE_USER =
      Pattern.compile(TEAMFORGE_DOMAIN_PREFIX + "user\\d+");

  // pattern matching full names of TeamForge groups within Gerrit
  public static final Pattern IS_TEAMFORGE_GROUP =
      Pattern.compile(TEAMFORGE_DOMAIN_PREFIX + GROUP_PATTERN);

  // pattern matching full names of TeamForge roles within Gerrit
  public static final Pattern IS_TEAMFORGE_ROLE =
      Pattern.compile(TEAMFORGE_DOMAIN_PREFIX +
          PROJECT_PATTERN + ':' + ROLE_PATTERN);

  /**
   * Same text as PARENT_PROJECT_PREFIX without the slash; the two values must stay in step.
   */
  public static final String TEAMFORGE_MANAGED_PROJECTS_NAME = "TF-Projects";

  // default time unit for plug-in configuration
  public static final TimeUnit DEFAULT_TIME_UNIT = TimeUnit.SECONDS;

  /**
   * Configuration key names and their defaults. Duration defaults are plain numbers in
   * DEFAULT_TIME_UNIT (seconds), e.g. 15*60 = 900 for fifteen minutes.
   */
  public static final class Config {

    // confguration section name for TeamForge
    public static final String CONFIG_SECTION_NAME = "teamforge";

    // configuration section for gerrit config
    public static final String GERRIT_CONFIG_SECTION_NAME = "gerrit";

    // configurationsection for http server
    public static final String HTTPD_CONFIG_SECTION_NAME = "httpd";

    /**
     * These strings are the key names looked up in the configuration, so renaming a value changes
     * which key is read and leaves existing settings ignored.
     */
    public static final String MAIN_URL_PROPERTY = "url";
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    public static final String CREDENTIALS_CACHE = "credentialsCache";
    public static final String RECONNECT_INTERVAL = "reconnectInterval";
    public static final String CREDENTIALS_CACHE_TIME_OUT =
        "credentialsCacheTimeOut";
    public static final String EXTERNAL_SYSTEM_ID = "externalSystemId";
    public static final String SHARED_SECRET = "scmSharedSecret";
    public static final String REFRESH_TIMEOUT = "refreshTimeout";
    public static final String MAX_REMOTE_CALL_RETRY = "maxRemoteCallRetry";
    public static final String PARALLEL_REMOTE_CALL_LIMIT =
        "parallelRemoteCallLimit";
    public static final String SYNC_LISTEN_URL = "syncListenUrl";
    public static final String MAX_DIFF_SIZE = "maxDiffSize";
    public static final String JUMBO_PUSH_THRESHOLD =
        "jumboPushThreshold";
    public static final String ALLOW_PUSH_IF_TF_CONNECTION_IS_DOWN =
        "allowPushIfTeamForgeConnectionIsDown";
    public static final String FORCE_HISTORY_PROTECTION =
        "forceHistoryProtection";
    public static final String MAX_FILES_NO =
        "maxFilesListedInTFCommitObject";
    public static final String LISTEN_URL = "listenUrl";
    public static final String NOTIFICATION_MAX_SIZE =
        "notificationMaxSize";
    public static final String MAX_PYTHON_EXECUTORS =
        "notificationMaxPythonExecutors";
    public static final String MAX_ORCHESTRATE_EXECUTORS =
        "notificationMaxOrchestrateExecutors";
    public static final String GIT_MULTIMAIL_PY_PATH =
        "notificationGitMultiMailPyPath";
    public static final String SYNC_TF_PROJECT_HIERARCHY =
        "syncTeamForgeProjectHierarchy";
    public static final String SUPPORT_SITE_WIDE_ROLES =
            "supportSiteWideRoles";
    public static final String COMMIT_PROCESSING_TIMEOUT =
        "commitProcessingTimeOut";
    public static final String CREATE_TF_PROJECT_LINKED_APPS =
        "createTFProjectLinkedApps";
    public static final String SUPPORT_DEFAULT_ACCESS_PERMISSIONS =
        "supportDefaultAccessPermissions";
    public static final String TEAM_CACHES_TIMEOUT =
        "teamCachesTimout";
    public static final String TEAMFORGE_MENU_HEADER =
        "teamForgeMenuHeader";
    public static final String REPLICATION_MODE =
        "replicationMode";
    public static final String ENSURE_STREAM_EVENTS_FOR_REGISTERED_USERS =
        "ensureStreamEventsForRegisteredUsers";
    public static final String ENSURE_ADMIN_RIGHTS_FOR_SITE_ADMINS =
        "ensureAdminRightsForSiteAdmins";
    public static final String SUPPORT_ORC_NOTIFICATIONS =
        "supportOrchestrateNotifications";
    public static final String REPLICATION_ENABLED = "replicationEnabled";

    // default jumbo push threshold
    public static final int DEFAULT_JUMBO_PUSH_THRESHOLD = 30;

    // default max diff size
    public static final int DEFAULT_MAX_DIFF_SIZE = 25000;

    // listen port for the sync notification service
    public static final int DEFAULT_SYNC_SERVER_LISTEN_PORT = 9081;

    // default max number of files listed in a TeamForge commit object
    public static final int DEFAULT_MAX_FILES_NO = 250;

    // default max executors to process git multimail notifications
    public static final int DEFAULT_MAX_PYTHON_EXECUTORS = 2;

    /**
     * Default max executors for orchestrate notifications, the same count as the python executors.
     */
    public static final int DEFAULT_MAX_ORCHESTRATE_EXECUTORS = 2;

    // by default push access is blocked if TeamForge is not accessible
    public static final boolean DEFAULT_ALLOW_PUSH_WHEN_TF_IS_DOWN = false;

    // force history protection
    public static final boolean DEFAULT_FORCE_HISTORY_PROTECTION = false;

    // default git multimail python executable path
    public static final String DEFAULT_GIT_MULTIMAIL_PY_PATH =
        "/opt/galroto/gerrit/lib/";

    // by default, the TeamForge project hierarchy is not synchronized
    public static final boolean DEFAULT_SYNC_TF_PROJECT_HIERARCHY = false;
    // by default, site-wide roles are not supported
    public static final boolean DEFAULT_SUPPORT_SIDE_WIDE_ROLES = false;

    // default commit processing timeout, 15 minutes
    public static final long DEFAULT_COMMIT_PROCESSING_TIMEOUT = 15*60;

    // default soap client session timeout, 1 hour
    public static final long DEFAULT_CREDENTIALS_CACHE_TIMEOUT = 60*60;

    // default cache refresh timeout, 1 hour
    public static final long DEFAULT_REFRESH_TIMEOUT = 60*60;

    // default reconnect interval, 30 seconds
    public static final long DEFAULT_RECONNECT_INTERVAL = 1*30;

    // by default, linked apps are created for TeamForge projects
    public static final boolean DEFAULT_CREATE_TF_PROJECT_LINKED_APPS = true;

    // by default, access permissions are not supported
    public static final boolean DEFAULT_SUPPORT_ACCESS_PERMISSIONS = false;

    // by default caches are refresh every minute
    public static final long DEFAULT_TEAM_CACHES_TIMEOUT = 1*60;

    // default TeamForge menu entry
    public static final String DEFAULT_TEAMFORGE_MENU_HEADER = "TeamForge";

    // by default TeamForge plugin will push events to registered users
    public static final boolean
        DEFAULT_ENSURE_STREAM_EVENTS_FOR_REGISTERED_USERS = true;

    // by default TeamForge plugin will ensure admin rights for site admins
    public static final boolean
        DEFAULT_ENSURE_ADMIN_RIGHTS_FOR_SITE_ADMINS = true;

    // by default orchestrate notifications are supported
    public static final boolean DEFAULT_SUPPORT_ORC_NOTIFICATIONS = true;

    // SOAP URLs
    private static final String SOAP_SERVICE_URL = "ce-soap60/services/";
    /**
     * Each WSDL suffix is appended after SOAP_SERVICE_URL, giving
     * "<base>/ce-soap60/services/<suffix>".
     */
    private static final String SOAP_WSDL_SUFIX = "GalroTo?wsdl";
    private static final String SIMPLE_FILE_STORAGE_WSDL_SUFIX =
        "SimpleFileStorageApp?wsdl";
    private static final String RBAC_WSDL_SUFIX = "RbacApp?wsdl";
    private static final String SCM_WSDL_SUFIX = "ScmApp?wsdl";
    private static final String DISCUSSION_WSDL_SUFIX = "DiscussionApp?wsdl";
    private static final String TEAM_WSDL_SUFIX = "TeamApp?wsdl";
    /**
     * Example: base "x" or "x/" gives "x/ce-soap60/services/GalroTo?wsdl". A null url throws
     * NullPointerException in appendSlashIfNecessary.
     */
    public static String getSoapUrl(String url) {
      return appendSlashIfNecessary(url) + SOAP_SERVICE_URL + SOAP_WSDL_SUFIX;
    }
    public static String getSimpleFileStorageUrl(String url) {
      return appendSlashIfNecessary(url) + SOAP_SERVICE_URL +
          SIMPLE_FILE_STORAGE_WSDL_SUFIX;
    }
    public static String getRbacUrl(String url) {
      return appendSlashIfNecessary(url) + SOAP_SERVICE_URL +
          RBAC_WSDL_SUFIX;
    }
    public static String getScmUrl(String url) {
      return appendSlashIfNecessary(url) + SOAP_SERVICE_URL +
          SCM_WSDL_SUFIX;
    }
    public static String getDiscussionUrl(String url) {
      return appendSlashIfNecessary(url) + SOAP_SERVICE_URL +
          DISCUSSION_WSDL_SUFIX;
    }
    public static String getTeamUrl(String url) {
      return appendSlashIfNecessary(url) + SOAP_SERVICE_URL +
          TEAM_WSDL_SUFIX;
    }
    /**
     * Adds at most one slash, so every getter above joins the base and service path with exactly
     * one separator when the base has no trailing slash. A base that already ends in "/" is
     * returned unchanged.
     */
    private static String appendSlashIfNecessary(String url) {
      if (!url.endsWith("/")) {
        return url + "/";
      }

      return url;
    }

    private Config() {
      // Stub to avoid the default constructor.
    }
  }

  /**
   * Name, icon file and MIME type used for the linked application; the MIME type has to agree with
   * the icon file's format (PNG).
   */
  public static final class LinkedApp {
    public static final String NAME = "Gerrit";
    public static final String ICON_FILENAME = "linkedAppIcon.png";
    public static final String ICON_MIME_TYPE = "image/png";
    private LinkedApp() {
      // Stub to avoid the default constructor.
    }
  }

  /**
   * User-facing error texts shared across the plug-in.
   */
  public static final class ErrorMessages {
    public static final String AUTH_FAIL =
        "Error logging in.  Please verify the username and password.";
    private ErrorMessages() {
      // Stub to avoid the default constructor.
    }
  }

  private Constants() {
    // Stub to avoid the default constructor.
  }
}
