/*
 * Builds and parses the string keys of Gerrit account groups that mirror an external system's
 * project roles, user groups, teams, project admin and member groups, and site-wide roles, and
 * builds their display names. Each key starts with "teamforge:" followed by a layout that depends
 * on its kind, such as a project id and a role id, "proj_admin:" plus a project id, or
 * "site_wide:" plus a role id. The new... methods write these layouts, and the is... and get...
 * methods match them back with the precompiled patterns held in static fields. The format...
 * methods build the matching names, each starting with "TF:". The class holds no mutable state,
 * and its nested classes only carry parsed ids.
 */
package com.galroto.gerrit;

import com.galroto.ce.soap60.webservices.cemain.UserGroupSoapRow;
import com.galroto.ce.soap60.webservices.rbac.RoleSoapDO;
import com.galroto.ce.soap60.webservices.rbac.RoleSoapRow;
import com.galroto.gerrit.converters.TeamForgeRoleData;
import com.galroto.gerrit.objects.AccessLevel;
import com.google.common.base.CaseFormat;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.gerrit.common.data.GroupReference;
import com.google.gerrit.reviewdb.client.AccountGroup;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

public final class AccountGroupUtil {

    public static final Function<String, AccountGroup.UUID> USERGROUP_NAME_TO_ACCOUNT_GROUP_UUID = new Function<String, AccountGroup.UUID>() {
        @Override
        public AccountGroup.UUID apply(final String input) {
            final String key = String.format("%s%s", "teamforge", input);
            return new AccountGroup.UUID(key);
        }
    };

    /**
     * Maps a role name to "teamforge:<name>"; for example "role5" gives "teamforge:role5", the
     * same layout newUUID(String) builds.
     */
    public static final Function<String, AccountGroup.UUID> ROLE_NAME_TO_ACCOUNT_GROUP_UUID = new Function<String, AccountGroup.UUID>() {
        @Override
        public AccountGroup.UUID apply(final String input) {
            final String key = String.format("%s:%s", "teamforge", input);
            return new AccountGroup.UUID(key);
        }
    };

    /**
     * Shared body for project role keys: a "proj" id and a "role" id joined by a colon and
     * anchored at the end. Callers add the start anchor and, where needed, the prefix, so for
     * "teamforge:proj3:role4" group 1 is "proj3" and group 2 is "role4".
     */
    private static final String PROJECT_ROLE_PATTERN = String.format("(%s):(%s)$", "proj\\d+", "role\\d+");
    /**
     * Same layout with a "team" id, so team keys and role keys share "teamforge:<project>:<id>"
     * and differ only in the word before the id's digits.
     */
    private static final String PROJECT_TEAM_PATTERN = String.format("(%s):(%s)$", "proj\\d+", "team\\d+");
    private static final Pattern PROJECT_ROLE_UUID_EXTRACTOR = Pattern.compile("^" + PROJECT_ROLE_PATTERN);
    /**
     * Matches bare site-wide role ids written as ".:" plus a role id; it has no end anchor, so
     * matches() and find() give different answers when text trails the id.
     */
    private static final Pattern RAW_SITE_WIDE_ROLE_UUID_EXTRACTOR = Pattern.compile(String.format("^\\.:(%s)", "role\\d+"));
    private static final Pattern TEAMFORGE_PROJECT_ROLE_UUID_EXTRACTOR = Pattern.compile("^teamforge:" + PROJECT_ROLE_PATTERN);
    private static final Pattern TEAMFORGE_USER_GROUP_UUID_EXTRACTOR = Pattern.compile("^teamforge:(group\\d+)$");
    private static final Pattern TEAMFORGE_PROJ_ADMIN_GROUP_UUID_EXTRACTOR = Pattern.compile("^teamforge:proj_admin:(proj\\d+)$");
    private static final Pattern TEAMFORGE_PROJECT_MEMBER_GROUP_UUID_EXTRACTOR = Pattern.compile("^teamforge:proj_member:(proj\\d+)$");
    private static final Pattern TEAMFORGE_DIRECT_PROJECT_MEMBER_GROUP_UUID_EXTRACTOR = Pattern.compile("^teamforge:direct_proj_member:(proj\\d+)$");
    private static final Pattern TEAMFORGE_SITE_WIDE_GROUP_UUID_EXTRACTOR = Pattern.compile("^teamforge:site_wide:(role\\d+)$");
    /**
     * Fixed keys built once; the newSiteAdminsUUID, newReplicationUUID and
     * newNonRestrictedUsersUUID getters return these same instances on every call.
     */
    private static final AccountGroup.UUID SITE_ADMINS_UUID = new AccountGroup.UUID(
            String.format("%s:%s", "teamforge", "site_admins"));
    private static final AccountGroup.UUID REPLICATION_UUID = new AccountGroup.UUID(
            String.format("%s:%s", "teamforge", "replication"));
    private static final AccountGroup.UUID NON_RESTRICTED_USERS_UUID = new AccountGroup.UUID(
            String.format("%s:%s", "teamforge", Constants.TEAMFORGE_NON_RESTRICTED_USER_SUFFIX));
    /**
     * "teamforge:site_wide" also begins the real site-wide role keys built by newSiteWideRole, not
     * only the virtual ones.
     */
    private static final String SITE_WIDE_VIRTUAL_ROLE_PREFIX = String.format("%s:%s", "teamforge", "site_wide");
    private static final String SITE_WIDE_VIRTUAL_PROJECT_ADMIN_ROLE = String.format("%s:%s", SITE_WIDE_VIRTUAL_ROLE_PREFIX, "project_admin");
    /**
     * Not anchored at the start, and both groups are greedy: "teamforge:site_wide:push:read" gives
     * "push" and "read", while "teamforge:site_wide:a:b:c" gives "a:b" and "c". Keys with fewer
     * than two parts after the prefix don't match.
     */
    private static final Pattern SITE_WIDE_ROLE_PATTERN = Pattern.compile(SITE_WIDE_VIRTUAL_ROLE_PREFIX + ":(.*):(.*)$");
    private static final Pattern TEAMFORGE_TEAM_UUID_EXTRACTOR = Pattern.compile("^teamforge:" + PROJECT_TEAM_PATTERN);
    public static final String ROLE_GROUP_NAME_PREFIX = "TF:";
    public static final String SITE_ADMINS_SUFIX = "Site Admins";
    public static final String REPLICATION_SUFIX = "Replication";
    public static final String SITE_WIDE = "Site Wide Role:";
    public static final String VIRTUAL_SITE_WIDE = "%s Project - Site Wide %s Access";
    public static final String VIRTUAL_NO_ACCESS_SITE_WIDE = "Site Wide %s Access";
    public static final String NON_RESTRICTED_USERS_SUFFIX = "Non-restricted Users";
    public static final String DAP_ROLE_PREFIX = "TF: Default Access For User Class ";

    private AccountGroupUtil() {
    }

    /**
     * Splits a project role key into its project and role ids; a key not of the form
     * "teamforge:proj<digits>:role<digits>" yields the shared EMPTY instance rather than null.
     */
    public static TeamForgeRoleUUID getTeamForgeRoleUUID(final AccountGroup.UUID uuid) {
        final Matcher matcher = TEAMFORGE_PROJECT_ROLE_UUID_EXTRACTOR.matcher(uuid.get());

        if(!matcher.find()) {
          return TeamForgeRoleUUID.EMPTY;
        }

        // Group 1 is the project id and group 2 the role id, which fits the constructor's
        // (projectId, roleId) order.
        return new TeamForgeRoleUUID(matcher.group(1),  matcher.group(2));
    }

    /**
     * Same approach for "teamforge:group<digits>" keys, returning the shared EPMTY instance when
     * the key doesn't match.
     */
    public static TeamForgeUserGroupUUID getTeamForgeUserGroupUUID(final AccountGroup.UUID uuid) {

        final Matcher matcher = TEAMFORGE_USER_GROUP_UUID_EXTRACTOR.matcher(uuid.get());

        if(!matcher.find()) {
            return TeamForgeUserGroupUUID.EPMTY;
        }

        return new TeamForgeUserGroupUUID(matcher.group(1));
    }


    /**
     * Both role overloads delegate to the two-argument form, giving
     * "teamforge:<projectId>:<roleId>".
     */
    public static AccountGroup.UUID newUUID(final RoleSoapDO role) {
        return newUUID(role.getCreatedInProjectId(), role.getId());
    }

    public static AccountGroup.UUID newUUID(final TeamForgeRoleData role) {
        return newUUID(role.getCreatedInProjectId(), role.getId());
    }

    public static AccountGroup.UUID newUUID(final UserGroupSoapRow userGroup) {
        return newUUID(userGroup.getId());
    }

    /**
     * An id such as "group12" gives "teamforge:group12", which isUserGroup and
     * getTeamForgeUserGroupUUID recognise.
     */
    public static AccountGroup.UUID newUUID(final String groupId) {
        final String uuid = String.format("%s:%s", "teamforge", groupId);
        return new AccountGroup.UUID(uuid);
    }

    /**
     * "proj3" and "role4" give "teamforge:proj3:role4"; isProjectRole and getTeamForgeRoleUUID
     * accept the result only when the ids have these shapes.
     */
    public static AccountGroup.UUID newUUID(final String projectId, final String roleId) {
        final String uuid = String.format("%s:%s:%s", "teamforge", projectId, roleId);
        return new AccountGroup.UUID(uuid);
    }

    public static AccountGroup.UUID newSiteAdminsUUID() {
        return SITE_ADMINS_UUID;
    }

    public static AccountGroup.UUID newReplicationUUID() {
        return REPLICATION_UUID;
    }

    public static AccountGroup.UUID newNonRestrictedUsersUUID() {
        return NON_RESTRICTED_USERS_UUID;
    }

    public static AccountGroup.UUID newSiteWideRole(final RoleSoapRow role) {
        return newSiteWideRole(role.getId());
    }

    /**
     * "role5" gives "teamforge:site_wide:role5", the layout that isSiteWideRole and
     * getRoleIdFromSiteWideRole parse.
     */
    public static AccountGroup.UUID newSiteWideRole(final String roleId) {
        return new AccountGroup.UUID(
                String.format("%s:%s:%s", "teamforge", "site_wide", roleId));
    }

    /**
     * Adds the level id as a fourth part, the form that getAccessLevelFromVirtualSiteWideRole and
     * formatSiteWideVirtualRoleName(UUID) split apart.
     */
    public static AccountGroup.UUID newSiteWideVirtualRoleUUID(final String permission, final AccessLevel level) {
        return new AccountGroup.UUID(
                String.format("%s:%s:%s:%s", "teamforge", "site_wide", permission, level.getLevelId()));
    }

    /**
     * Without a level the key has only three parts; formatSiteWideVirtualRoleName(UUID) accepts
     * such a key only for "project_admin" and throws for any other permission.
     */
    public static AccountGroup.UUID newSiteWideVirtualRoleUUID(final String permission) {
        return new AccountGroup.UUID(
                String.format("%s:%s:%s", "teamforge", "site_wide", permission));
    }

    /**
     * "proj3" gives "teamforge:proj_admin:proj3"; the member and direct-member builders below use
     * the same layout with their own word.
     */
    public static AccountGroup.UUID newProjectAdminUUID(final String projectId) {
        final String uuid = String.format("%s:%s:%s", "teamforge", "proj_admin", projectId);
        return new AccountGroup.UUID(uuid);
    }

    public static AccountGroup.UUID newProjectMemberUUID(final String projectId) {
        final String uuid = String.format("%s:%s:%s", "teamforge", "proj_member", projectId);
        return new AccountGroup.UUID(uuid);
    }

    public static AccountGroup.UUID newDirectProjectMemberUUID(final String projectId) {
        final String uuid = String.format("%s:%s:%s", "teamforge", "direct_proj_member", projectId);
        return new AccountGroup.UUID(uuid);
    }

    /**
     * Same layout as a project role key: "proj3" and "team8" give "teamforge:proj3:team8", which
     * isTeam accepts and isProjectRole rejects because of the "team" word.
     */
    public static AccountGroup.UUID newTeamUUID(final String projectId, final String teamId) {
        final String uuid = String.format("%s:%s:%s", "teamforge", projectId, teamId);
        return new AccountGroup.UUID(uuid);
    }

    /**
     * Checks only the prefix, so it is true for every key this class builds.
     */
    public static boolean isTeamForgeUUID(final AccountGroup.UUID uuid) {
        return uuid != null && uuid.get().startsWith("teamforge:");
    }

    /**
     * The whole key must match, so "teamforge:proj3:role4" is true, "teamforge:proj3:team8" is
     * false and null is false.
     */
    public static boolean isProjectRole(final AccountGroup.UUID uuid) {
        return uuid != null && TEAMFORGE_PROJECT_ROLE_UUID_EXTRACTOR.matcher(uuid.get()).matches();
    }

    /**
     * Checks a bare id pair without the prefix, such as "proj3:role4".
     */
    public static boolean isProjectRole(final String roleId) {
        return PROJECT_ROLE_UUID_EXTRACTOR.matcher(roleId).matches();
    }

    /**
     * The isRole helper returns false for a null key or a key holding a null string.
     */
    public static boolean isUserGroup(final AccountGroup.UUID uuid) {
        return isRole(TEAMFORGE_USER_GROUP_UUID_EXTRACTOR, uuid);
    }

    public static boolean isProjectAdminRole(final AccountGroup.UUID uuid) {
        return isRole(TEAMFORGE_PROJ_ADMIN_GROUP_UUID_EXTRACTOR, uuid);
    }

    public static boolean isSiteAdminRole(final AccountGroup.UUID uuid) {
        return SITE_ADMINS_UUID.equals(uuid);
    }

    public static boolean isNonRestrictedUserRole(final AccountGroup.UUID uuid) {
        return NON_RESTRICTED_USERS_UUID.equals(uuid);
    }

    /**
     * True only for "teamforge:site_wide:role<digits>"; virtual site-wide keys don't match.
     */
    public static boolean isSiteWideRole(final AccountGroup.UUID uuid) {
        return TEAMFORGE_SITE_WIDE_GROUP_UUID_EXTRACTOR.matcher(uuid.get()).matches();
    }

    /**
     * Whole-string match: ".:role12" is true and ".:role12x" is false.
     */
    public static boolean isRawSiteWideRole(final String roleId) {
        return RAW_SITE_WIDE_ROLE_UUID_EXTRACTOR.matcher(roleId).matches();
    }

    public static boolean isReplicationRole(final AccountGroup.UUID uuid) {
        return REPLICATION_UUID.equals(uuid);
    }
    
    public static boolean isTeam(final AccountGroup.UUID uuid){
    	return uuid != null && uuid.get()!=null && TEAMFORGE_TEAM_UUID_EXTRACTOR.matcher(uuid.get()).matches();
    }

    /**
     * Uses find(), so only the start must match: ".:role12" and ".:role12x" both give "role12",
     * and anything else gives absent.
     */
    public static Optional<String> extractRoleIdFromRaw(final String input) {
        final Matcher matcher = RAW_SITE_WIDE_ROLE_UUID_EXTRACTOR.matcher(input);

        if (matcher.find()) {
            return Optional.of(matcher.group(1));
        }

        return Optional.<String>absent();
    }

    /**
     * As a prefix test, this is true for virtual keys and also for real site-wide role keys such
     * as "teamforge:site_wide:role5"; isSiteWideRole tells the two apart.
     */
    public static boolean isSiteWideVirtualRole(final AccountGroup.UUID uuid) {
        return uuid != null && uuid.get().startsWith(SITE_WIDE_VIRTUAL_ROLE_PREFIX);
    }

    public static boolean isProjectMemberRole(final AccountGroup.UUID uuid) {
        return isRole(TEAMFORGE_PROJECT_MEMBER_GROUP_UUID_EXTRACTOR, uuid);
    }

    public static boolean isDirectProjectMemberRole(final AccountGroup.UUID uuid) {
        return isRole(TEAMFORGE_DIRECT_PROJECT_MEMBER_GROUP_UUID_EXTRACTOR, uuid);
    }

    /**
     * Null or empty titles give false; otherwise the title must begin with DAP_ROLE_PREFIX
     * exactly, case included.
     */
    public static boolean isDefaultAccessPermissionsProjectRole(final String title) {
        return !Strings.isNullOrEmpty(title) && title.startsWith(DAP_ROLE_PREFIX);
    }

    /**
     * The three project-id getters share getProjIdFromRole with their own pattern:
     * "teamforge:proj_admin:proj3" gives "proj3", and a key of another kind gives absent.
     */
    public static Optional<String> getProjIdFromProjAdminRole(final AccountGroup.UUID uuid) {
        return getProjIdFromRole(TEAMFORGE_PROJ_ADMIN_GROUP_UUID_EXTRACTOR, uuid);
    }

    public static Optional<String> getProjIdFromProjectMemberRole(final AccountGroup.UUID uuid) {
        return getProjIdFromRole(TEAMFORGE_PROJECT_MEMBER_GROUP_UUID_EXTRACTOR, uuid);
    }

    public static Optional<String> getProjIdFromDirectProjectMemberRole(final AccountGroup.UUID uuid) {
        return getProjIdFromRole(TEAMFORGE_DIRECT_PROJECT_MEMBER_GROUP_UUID_EXTRACTOR, uuid);
    }

    /**
     * "teamforge:site_wide:role5" gives "role5"; a null key gives absent.
     */
    public static Optional<String> getRoleIdFromSiteWideRole(final AccountGroup.UUID uuid) {
        if (uuid == null) {
            return Optional.absent();
        }

        final Matcher matcher = TEAMFORGE_SITE_WIDE_GROUP_UUID_EXTRACTOR.matcher(uuid.get());

        if (matcher.find()) {
            return Optional.of(matcher.group(1));
        }

        return Optional.absent();
    }

    /**
     * Returns only the role part: "teamforge:proj3:role4" gives "role4".
     */
    public static Optional<String> getProjectRoleId(final AccountGroup.UUID uuid) {
        if (uuid == null) {
            return Optional.absent();
        }

        final Matcher matcher = TEAMFORGE_PROJECT_ROLE_UUID_EXTRACTOR.matcher(uuid.get());

        if (matcher.find()) {
            return Optional.of(matcher.group(2));
        }

        return Optional.absent();
    }

    /**
     * Returns the last part of a virtual key, such as "read" from "teamforge:site_wide:push:read";
     * three-part keys give absent.
     */
    public static Optional<String> getAccessLevelFromVirtualSiteWideRole(final AccountGroup.UUID uuid) {
        if (uuid == null) {
            return Optional.absent();
        }

        final Matcher matcher = SITE_WIDE_ROLE_PATTERN.matcher(uuid.get());

        if (matcher.find()) {
            return Optional.of(matcher.group(2));
        }

        return Optional.absent();
    }

    /**
     * "teamforge:proj3:team8" gives "team8"; a null key or null string gives absent.
     */
    public static Optional<String> getTeamIdFromTeam(final AccountGroup.UUID uuid){
    	if(uuid==null||uuid.get()==null){
    		return Optional.absent();
    	}
    	final Matcher matcher = TEAMFORGE_TEAM_UUID_EXTRACTOR.matcher(uuid.get());
    	if(matcher.find()){
    		return Optional.of(matcher.group(2));
    	}
        return Optional.absent();
    }
    
    /**
     * Project "Web" and role "Dev" give "TF: Web: Dev", because a space follows the prefix's own
     * colon.
     */
    public static String formatRoleName(final String projectName, final String roleName) {
        return String.format("%s %s: %s", ROLE_GROUP_NAME_PREFIX, projectName, roleName);
    }

    public static String formatGroupName(final String groupName) {
        return String.format("%s %s", ROLE_GROUP_NAME_PREFIX, groupName);
    }

    public static String formatSiteAdminGroupName() {
        return String.format("%s %s",  ROLE_GROUP_NAME_PREFIX, SITE_ADMINS_SUFIX);
    }

    public static String formatReplicationGroupName() {
        return String.format("%s %s",  ROLE_GROUP_NAME_PREFIX, REPLICATION_SUFIX);
    }

    public static String formatNonRestrictedUsersVirtualRoleName() {
        return String.format("%s %s",  ROLE_GROUP_NAME_PREFIX, NON_RESTRICTED_USERS_SUFFIX);
    }

    public static String formatSiteWideRoleName(final String name) {
        return String.format("%s %s %s",  ROLE_GROUP_NAME_PREFIX, SITE_WIDE, name);
    }

    /**
     * The "project_admin" key has no level part, so it is handled before parsing; every other key
     * needs two parts after "teamforge:site_wide:" or a RuntimeException naming the key is thrown.
     */
    public static String formatSiteWideVirtualRoleName(final AccountGroup.UUID uuid) {
        final String roleId = uuid.get();

        if (SITE_WIDE_VIRTUAL_PROJECT_ADMIN_ROLE.equals(roleId)) {
            return formatSiteWideVirtualRoleName("project_admin");
        }

        final Matcher matcher = SITE_WIDE_ROLE_PATTERN.matcher(roleId);

        if (!matcher.find()) {
            throw new RuntimeException(String.format("Cannot parse site wide role with uuid: %s", roleId));
        }

        return formatSiteWideVirtualRoleName(matcher.group(1), matcher.group(2));
    }

    /**
     * Passes the level's id, and the private overload does the casing.
     */
    public static String formatSiteWideVirtualRoleName(final String permission, final AccessLevel level) {
        return formatSiteWideVirtualRoleName(permission, level.getLevelId());
    }

    /**
     * Builds "TF: Site Wide <permission> Access", with the permission text taken from
     * StringUtils.underscoreToUpperCamelWithSpaces.
     */
    public static String formatSiteWideVirtualRoleName(final String permission) {
        return String.format("%s %s", ROLE_GROUP_NAME_PREFIX,
                String.format(VIRTUAL_NO_ACCESS_SITE_WIDE, StringUtils.underscoreToUpperCamelWithSpaces(permission)));
    }

    /**
     * The description is appended in parentheses only when it is present and non-empty: "proj3"
     * with "Web" gives "TF: Project Admin for proj3 (Web)", while absent or "" gives "TF: Project
     * Admin for proj3".
     */
    public static String formatProjectAdminGroupName(final String projectId,
                                                     final Optional<String> descr) {
        String groupName = String.format("%s Project Admin for %s", ROLE_GROUP_NAME_PREFIX, projectId);
        if (descr.isPresent() && !Strings.isNullOrEmpty(descr.get())) {
            groupName += String.format(" (%s)", descr.get());
        }
        return groupName;
    }

    public static String formatProjectMemberGroupName(final String projectId,
                                                      final Optional<String> descr) {
        String groupName =  String.format("%s Project Member of %s", ROLE_GROUP_NAME_PREFIX, projectId);
        if (descr.isPresent() && !Strings.isNullOrEmpty(descr.get())) {
            groupName += String.format(" (%s)", descr.get());
        }
        return groupName;
    }

    public static String formatDirectProjectMemberGroupName(final String projectId,
                                                            final Optional<String> descr) {
        String groupName = String.format("%s Direct Project Member of %s", ROLE_GROUP_NAME_PREFIX, projectId);
        if (descr.isPresent() && !Strings.isNullOrEmpty(descr.get())) {
            groupName += String.format(" (%s)", descr.get());
        }
        return groupName;
    }
    
    /**
     * "Core" and "team8" give "TF: Team: Core (team8)".
     */
    public static String formatTeamName(final String name, final String id){
    	return String.format("%s Team: %s (%s)",  ROLE_GROUP_NAME_PREFIX, name, id);
    }

    /**
     * Guava's CaseFormat turns the level from lower camel into upper camel, so "read" becomes
     * "Read" and the name reads "TF: Read Project - Site Wide <permission> Access".
     */
    private static String formatSiteWideVirtualRoleName(final String permission, final String level) {
        return String.format("%s %s", ROLE_GROUP_NAME_PREFIX,
                String.format(VIRTUAL_SITE_WIDE, CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_CAMEL, level), StringUtils.underscoreToUpperCamelWithSpaces(permission)));
    }

    private static boolean isRole(final Pattern pattern, final AccountGroup.UUID uuid) {
        return uuid != null && uuid.get() !=null && pattern.matcher(uuid.get()).matches();
    }

    /**
     * Returns group 1 of the given pattern, which is the project id in each project-group pattern.
     */
    private static Optional<String> getProjIdFromRole(final Pattern pattern, final AccountGroup.UUID uuid) {
        final Matcher matcher = pattern.matcher(uuid.get());

        if (matcher.find()) {
            return Optional.fromNullable(matcher.group(1));
        }

        return Optional.absent();
    }


    /**
     * Pairs each role row with its site-wide key and name; id "role5" and title "Auditor" give
     * "teamforge:site_wide:role5" and "TF: Site Wide Role: Auditor".
     */
    public static final Function<RoleSoapRow, GroupReference> TO_SITE_WIDE_GROUP_REFERENCE = new Function<RoleSoapRow, GroupReference>() {
        @Override
        public GroupReference apply(@Nonnull final RoleSoapRow role) {
            return new GroupReference(AccountGroupUtil.newSiteWideRole(role),
                    AccountGroupUtil.formatSiteWideRoleName(role.getTitle()));
        }
    };

    /**
     * Holds the two ids parsed by getTeamForgeRoleUUID; the private constructor means instances
     * come only from that method or EMPTY.
     */
    public static class TeamForgeRoleUUID {
        private final String roleId;
        private final String projectId;
        public static final TeamForgeRoleUUID EMPTY = new TeamForgeRoleUUID("", "");

        private TeamForgeRoleUUID(final String projectId, final String roleId) {
            this.roleId = roleId;
            this.projectId = projectId;
        }

        public String getProjectId() {
            return projectId;
        }

        public String getRoleId() {
            return roleId;
        }
    }

    /**
     * Holds the id parsed by getTeamForgeUserGroupUUID, or the shared EPMTY instance.
     */
    public static class TeamForgeUserGroupUUID {
        public static final TeamForgeUserGroupUUID EPMTY = new TeamForgeUserGroupUUID("");
        private final String groupId;

        private TeamForgeUserGroupUUID(final String groupId) {
            this.groupId = groupId;
        }

        public String getUserGroupId() {
            return groupId;
        }
    }
}
