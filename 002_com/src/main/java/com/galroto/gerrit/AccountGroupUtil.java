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
import com.google.gerrit.reviewdb.client.AccountGroup.UUID;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

/**
 * Builds and parses the Gerrit group UUIDs that stand for TeamForge roles, groups and teams, all
 * starting with "teamforge:", and builds their display names. Builders and patterns must stay in
 * step, or parsing stops recognising UUIDs this class made.
 */
public final class AccountGroupUtil {
    /**
     * Wraps a {@link String} containing the {@link UUID#get} value of an AccountGroup and gives access
     * to the parts that compose the TeamForge role.
     */
    public static class TeamForgeRoleUUID {
        /**
         * Returned instead of null when a UUID is not a project role; both ids are empty strings.
         */
        public static final TeamForgeRoleUUID EMPTY = new TeamForgeRoleUUID("", "");

        private final String roleId;
        private final String projectId;

        private TeamForgeRoleUUID(String projectId, String roleId){
            this.roleId = roleId;
            this.projectId = projectId;
        }

        public String getProjectId(){
            return this.projectId;
        }

        public String getRoleId(){
            return this.roleId;
        }
    }

    /**
     * Wraps a {@link String} containing the {@link UUID#get} value of an AccountGroup and gives access
     * to the id of the TeamForge user group.
     */
    public static class TeamForgeUserGroupUUID {
        /**
         * Returned instead of null when a UUID is not a TeamForge user group.
         */
        public static final TeamForgeUserGroupUUID EPMTY = new TeamForgeUserGroupUUID("");

        private final String groupId;

        private TeamForgeUserGroupUUID(String groupId){
            this.groupId = groupId;
        }

        public String getUserGroupId(){
            return this.groupId;
        }
    }

    /**
     * Function to transform a user group string into the corresponding {@link UUID}.
     */
    public static final Function<String, UUID> USERGROUP_NAME_TO_ACCOUNT_GROUP_UUID =
            new Function<String, UUID>() {
                @Override
                public UUID apply(String input) {
                    String key = String.format("%s%s", "teamforge", input);
                    return new UUID(key);
                }
            };

    /**
     * Function to transform a role string into the corresponding {@link UUID}.
     */
    public static final Function<String, UUID> ROLE_NAME_TO_ACCOUNT_GROUP_UUID =
            new Function<String, UUID>() {
                @Override
                public UUID apply(String input) {
                    // Prefixes the input with "teamforge:"; for example "proj1:role2" becomes
                    // "teamforge:proj1:role2".
                    String key = String.format("%s:%s", "teamforge", input);
                    return new UUID(key);
                }
            };
    /**
     * Anchored only at the end; callers add "^" with or without the "teamforge:" prefix. Group 1
     * is the project id and group 2 the role id, as in "proj12:role34".
     */
    private static final String PROJECT_ROLE_PATTERN =
            String.format("(%s):(%s)$", "proj\\d+", "role\\d+");
    private static final String PROJECT_TEAM_PATTERN =
            String.format("(%s):(%s)$", "proj\\d+", "team\\d+");
    private static final Pattern PROJECT_ROLE_UUID_EXTRACTOR = Pattern.compile("^" + PROJECT_ROLE_PATTERN);
    /**
     * Matches raw site-wide ids such as ".:role7". There is no end anchor, so the find-based
     * extractRoleIdFromRaw ignores text after the digits.
     */
    private static final Pattern RAW_SITE_WIDE_ROLE_UUID_EXTRACTOR = Pattern.compile(String.format("^\\.:(%s)", "role\\d+"));
    private static final Pattern TEAMFORGE_PROJECT_ROLE_UUID_EXTRACTOR = Pattern.compile("^teamforge:" + PROJECT_ROLE_PATTERN);
    private static final Pattern TEAMFORGE_USER_GROUP_UUID_EXTRACTOR = Pattern.compile("^teamforge:(group\\d+)$");
    private static final Pattern TEAMFORGE_PROJ_ADMIN_GROUP_UUID_EXTRACTOR = Pattern.compile("^teamforge:proj_admin:(proj\\d+)$");
    private static final Pattern TEAMFORGE_PROJECT_MEMBER_GROUP_UUID_EXTRACTOR = Pattern.compile("^teamforge:proj_member:(proj\\d+)$");
    private static final Pattern TEAMFORGE_DIRECT_PROJECT_MEMBER_GROUP_UUID_EXTRACTOR = Pattern.compile("^teamforge:direct_proj_member:(proj\\d+)$");
    /**
     * Only "role" plus digits may follow, so virtual site-wide UUIDs with a permission and level
     * never match.
     */
    private static final Pattern TEAMFORGE_SITE_WIDE_GROUP_UUID_EXTRACTOR = Pattern.compile("^teamforge:site_wide:(role\\d+)$");
    private static final UUID SITE_ADMINS_UUID = new UUID(String.format("%s:%s", "teamforge", "site_admins"));
    private static final UUID REPLICATION_UUID = new UUID(String.format("%s:%s", "teamforge", "replication"));
    private static final UUID NON_RESTRICTED_USERS_UUID = new UUID(String.format("%s:%s", "teamforge", Constants.TEAMFORGE_NON_RESTRICTED_USER_SUFFIX));
    private static final String SITE_WIDE_VIRTUAL_ROLE_PREFIX = String.format("%s:%s", "teamforge", "site_wide");
    private static final String SITE_WIDE_VIRTUAL_PROJECT_ADMIN_ROLE = String.format("%s:%s", SITE_WIDE_VIRTUAL_ROLE_PREFIX, "project_admin");
    /**
     * Has no start anchor, and the first group is greedy. In "teamforge:site_wide:a:b:c", group 1
     * is "a:b" and group 2 is "c". At least two segments must follow the prefix, so
     * "teamforge:site_wide:role5" does not match.
     */
    private static final Pattern SITE_WIDE_ROLE_PATTERN = Pattern.compile(SITE_WIDE_VIRTUAL_ROLE_PREFIX + ":(.*):(.*)$");
    /**
     * Pattern to extract the project and team ids from an {@link UUID} corresponding to a Team
     */
    private static final Pattern TEAMFORGE_TEAM_UUID_EXTRACTOR = Pattern.compile("^teamforge:" + PROJECT_TEAM_PATTERN);
    public static final String ROLE_GROUP_NAME_PREFIX = "TF:";
    public static final String SITE_ADMINS_SUFIX = "Site Admins";
    public static final String REPLICATION_SUFIX = "Replication";
    public static final String SITE_WIDE = "Site Wide Role:";
    /**
     * The first %s takes the access level and the second the permission.
     */
    public static final String VIRTUAL_SITE_WIDE = "%s Project - Site Wide %s Access";
    public static final String VIRTUAL_NO_ACCESS_SITE_WIDE = "Site Wide %s Access";
    public static final String NON_RESTRICTED_USERS_SUFFIX = "Non-restricted Users";
    public static final String DAP_ROLE_PREFIX = "TF: Default Access For User Class ";
    /**
     * Pairs the site-wide UUID built from the role id with a display name built from the role
     * title.
     */
    public static final Function<RoleSoapRow, GroupReference> TO_SITE_WIDE_GROUP_REFERENCE = new Function<RoleSoapRow, GroupReference>() {
        @Override
        public GroupReference apply(@Nonnull RoleSoapRow role) {
            return new GroupReference(newSiteWideRole(role), formatSiteWideRoleName(role.getTitle()));
        }
    };

    /**
     * Requires a non-null uuid. Team UUIDs ("team" ids) do not match and give EMPTY.
     */
    public static TeamForgeRoleUUID getTeamForgeRoleUUID(UUID uuid){
        Matcher m = TEAMFORGE_PROJECT_ROLE_UUID_EXTRACTOR.matcher(uuid.get());
        if (!m.find()) {
            return TeamForgeRoleUUID.EMPTY;
        }
        return new TeamForgeRoleUUID(m.group(1), m.group(2));
    }

    /**
     * Requires a non-null uuid; only the "teamforge:groupN" form matches.
     */
    public static TeamForgeUserGroupUUID getTeamForgeUserGroupUUID(UUID uuid){
        Matcher m = TEAMFORGE_USER_GROUP_UUID_EXTRACTOR.matcher(uuid.get());
        if (!m.find()) {
            return TeamForgeUserGroupUUID.EPMTY;
        }
        return new TeamForgeUserGroupUUID(m.group(1));
    }

    /**
     * Create a Gerrit AccountGroup UUID for a Teamforge role
     */
    public static UUID newUUID(RoleSoapDO role) {
        // Gives "teamforge:<projectId>:<roleId>", for example "teamforge:proj1:role2", which
        // getTeamForgeRoleUUID can split back.
        return newUUID(role.getCreatedInProjectId(), role.getId());
    }

    /**
     * Create a Gerrit AccountGroup UUID for a Teamforge role
     */
    public static UUID newUUID(TeamForgeRoleData role) {
        return newUUID(role.getCreatedInProjectId(), role.getId());
    }

    /**
     * Create a new UUID for a Teamforge user global group (not scoped under a project).
     */
    public static UUID newUUID(UserGroupSoapRow userGroup) {
        return newUUID(userGroup.getId());
    }

    /**
     * Create a new UUID for a Teamforge user global group (not scoped under a project).
     */
    public static UUID newUUID(String groupId) {
        // For example "group5" gives "teamforge:group5".
        String uuid = String.format("%s:%s",
                "teamforge",
                groupId);

        return new UUID(uuid);
    }

    public static UUID newUUID(String projectId, String roleId) {
        String uuid = String.format("%s:%s:%s",
                "teamforge",
                projectId,
                roleId);

        return new UUID(uuid);
    }

    /**
     * Always returns the same shared instance; callers compare it with equals.
     */
    public static UUID newSiteAdminsUUID() {
        return SITE_ADMINS_UUID;
    }

    public static UUID newReplicationUUID() {
        return REPLICATION_UUID;
    }

    public static UUID newNonRestrictedUsersUUID() {
        return NON_RESTRICTED_USERS_UUID;
    }

    /**
     * Create a dummy role that references a "global" Teamforge - in other words a role that does not
     * belong to a real TeamForge project but rather a "fake" project describing powers afforded to a
     * user in all projects managed by this instance.
     *
     * @param role role to glue to a "undefined" project
     */
    public static UUID newSiteWideRole(RoleSoapRow role) {
        return newSiteWideRole(role.getId());
    }

    /**
     * Create a dummy role that references a "global" Teamforge - in other words a role that does not
     * belong to a real TeamForge project but rather a "fake" project describing powers afforded to a
     * user in all projects managed by this instance.
     *
     * @param roleId role to glue to a "undefined" project
     */
    public static UUID newSiteWideRole(String roleId) {
        // For example "role5" gives "teamforge:site_wide:role5", which isSiteWideRole and
        // getRoleIdFromSiteWideRole recognise.
        return new UUID(String.format("%s:%s:%s", "teamforge", "site_wide", roleId));
    }

    /**
     * Create a Gerrit AccountGroup UUID for a TeamForge virtual role. A virtual role is a role created by this
     * plugin to represent powers afforded to a user in all TeamForge managed projects.
     */
    public static UUID newSiteWideVirtualRoleUUID(String permission, AccessLevel level) {
        // Gives "teamforge:site_wide:<permission>:<levelId>". SITE_WIDE_ROLE_PATTERN reads the
        // permission as group 1 and the level as group 2.
        return new UUID(String.format("%s:%s:%s:%s", "teamforge", "site_wide", permission, level.getLevelId()));
    }

    /**
     * Create a Gerrit AccountGroup UUID for a TeamForge virtual role. A virtual role is a role created by this
     * plugin to represent powers afforded to a user in all TeamForge managed projects.
     */
    public static UUID newSiteWideVirtualRoleUUID(String permission) {
        // formatSiteWideVirtualRoleName(UUID) accepts this three-part form only when permission is
        // "project_admin". Any other colon-free permission makes it throw.
        return new UUID(String.format("%s:%s:%s", "teamforge", "site_wide", permission));
    }

    public static UUID newProjectAdminUUID(String projectId) {
        String uuid = String.format("%s:%s:%s", "teamforge", "proj_admin",
                projectId);

        return new UUID(uuid);
    }

    public static UUID newProjectMemberUUID(String projectId) {
        String uuid = String.format("%s:%s:%s", "teamforge",
                "proj_member", projectId);

        return new UUID(uuid);
    }

    public static UUID newDirectProjectMemberUUID(String projectId) {
        String uuid = String.format("%s:%s:%s", "teamforge",
                "direct_proj_member", projectId);

        return new UUID(uuid);
    }

    /**
     * Same shape as newUUID(projectId, roleId); the two are told apart only by the "role" or
     * "team" prefix of the last id.
     */
    public static UUID newTeamUUID(String projectId, String teamId) {
        String uuid = String.format("%s:%s:%s",
                "teamforge",
                projectId,
                teamId);

        return new UUID(uuid);
    }

    /**
     * A null uuid gives false.
     */
    public static boolean isTeamForgeUUID(UUID uuid) {
        return uuid != null && uuid.get().startsWith("teamforge:");
    }

    /**
     * @return {@code true} if {@code uuid} corresponds to a project role, {@code false} otherwise.
     */
    public static boolean isProjectRole(UUID uuid) {
        // Requires the whole string to match, so trailing text makes it false.
        return uuid != null && TEAMFORGE_PROJECT_ROLE_UUID_EXTRACTOR.matcher(uuid.get()).matches();
    }

    /**
     * @return {@code true} if {@code roleId} corresponds to a project role, {@code false} otherwise.
     */
    public static boolean isProjectRole(String roleId) {
        // Takes the id without the "teamforge:" prefix, for example "proj1:role2".
        return PROJECT_ROLE_UUID_EXTRACTOR.matcher(roleId).matches();
    }

    public static boolean isUserGroup(UUID uuid) {
        return isRole(TEAMFORGE_USER_GROUP_UUID_EXTRACTOR, uuid);
    }

    /**
     * @return {@code true} if {@code uuid} corresponds to a TeamForge project admin role, {@code false}
     * otherwise.
     */
    public static boolean isProjectAdminRole(UUID uuid) {
        return isRole(TEAMFORGE_PROJ_ADMIN_GROUP_UUID_EXTRACTOR, uuid);
    }

    public static boolean isSiteAdminRole(UUID uuid) {
        return SITE_ADMINS_UUID.equals(uuid);
    }

    public static boolean isNonRestrictedUserRole(UUID uuid) {
        return NON_RESTRICTED_USERS_UUID.equals(uuid);
    }

    public static boolean isSiteWideRole(UUID uuid) {
        // Requires a non-null uuid, unlike most checks here.
        return TEAMFORGE_SITE_WIDE_GROUP_UUID_EXTRACTOR.matcher(uuid.get()).matches();
    }

    public static boolean isRawSiteWideRole(String roleId) {
        return RAW_SITE_WIDE_ROLE_UUID_EXTRACTOR.matcher(roleId).matches();
    }

    public static boolean isReplicationRole(UUID uuid) {
        return REPLICATION_UUID.equals(uuid);
    }

    /**
     * @return {@code true} if {@code groupUUID} corresponds to a team, {@code false} otherwise.
     */
    public static boolean isTeam(UUID groupUUID) {
        return groupUUID != null && groupUUID.get() != null && TEAMFORGE_TEAM_UUID_EXTRACTOR.matcher(groupUUID.get()).matches();
    }

    /**
     * Unlike isRawSiteWideRole, accepts trailing text; ".:role7x" gives "role7". A null input is
     * not handled.
     */
    public static Optional<String> extractRoleIdFromRaw(String input) {
        Matcher m = RAW_SITE_WIDE_ROLE_UUID_EXTRACTOR.matcher(input);
        if (m.find()){
            return Optional.of(m.group(1));
        }

        return Optional.absent();
    }

    /**
     * A prefix test, so it is true both for newSiteWideRole UUIDs and for virtual ones.
     */
    public static boolean isSiteWideVirtualRole(UUID uuid) {
        return uuid != null && uuid.get().startsWith(SITE_WIDE_VIRTUAL_ROLE_PREFIX);
    }

    public static boolean isProjectMemberRole(UUID uuid) {
        return isRole(TEAMFORGE_PROJECT_MEMBER_GROUP_UUID_EXTRACTOR, uuid);
    }

    public static boolean isDirectProjectMemberRole(UUID uuid) {
        return isRole(TEAMFORGE_DIRECT_PROJECT_MEMBER_GROUP_UUID_EXTRACTOR, uuid);
    }

    public static boolean isDefaultAccessPermissionsProjectRole(String title){
        // A null or empty title gives false.
        return !Strings.isNullOrEmpty(title) && title.startsWith(DAP_ROLE_PREFIX);
    }

    /**
     * Requires a non-null uuid whose value is non-null.
     */
    public static Optional<String> getProjIdFromProjAdminRole(UUID uuid) {
        return getProjIdFromRole(TEAMFORGE_PROJ_ADMIN_GROUP_UUID_EXTRACTOR, uuid);
    }

    public static Optional<String> getProjIdFromProjectMemberRole(UUID uuid) {
        return getProjIdFromRole(TEAMFORGE_PROJECT_MEMBER_GROUP_UUID_EXTRACTOR, uuid);
    }

    public static Optional<String> getProjIdFromDirectProjectMemberRole(UUID uuid) {
        return getProjIdFromRole(TEAMFORGE_DIRECT_PROJECT_MEMBER_GROUP_UUID_EXTRACTOR, uuid);
    }

    public static Optional<String> getRoleIdFromSiteWideRole(UUID uuid) {
        if (uuid == null) {
            return Optional.absent();
        }

        Matcher m = TEAMFORGE_SITE_WIDE_GROUP_UUID_EXTRACTOR.matcher(uuid.get());
        if (m.find()) {
            return Optional.of(m.group(1));
        }

        return Optional.absent();
    }

    /**
     * Returns only the role id; the project id is dropped.
     */
    public static Optional<String> getProjectRoleId(UUID uuid) {
        if (uuid == null) {
            return Optional.absent();
        }

        Matcher m = TEAMFORGE_PROJECT_ROLE_UUID_EXTRACTOR.matcher(uuid.get());
        if (m.find()) {
            return Optional.of(m.group(2));
        }

        return Optional.absent();
    }

    /**
     * @return the access level part of a site wide virtual role {@code uuid}, or absent if it cannot be
     * parsed.
     */
    public static Optional<String> getAccessLevelFromVirtualSiteWideRole(UUID uuid) {
        // Returns the text after the last colon; "teamforge:site_wide:code_review:x" gives "x".
        if (uuid == null) {
            return Optional.absent();
        }

        Matcher m = SITE_WIDE_ROLE_PATTERN.matcher(uuid.get());
        if (m.find()) {
            return Optional.of(m.group(2));
        }

        return Optional.absent();
    }

    public static Optional<String> getTeamIdFromTeam(UUID uuid) {
        if (uuid == null || uuid.get() == null) {
            return Optional.absent();
        }
        Matcher m = TEAMFORGE_TEAM_UUID_EXTRACTOR.matcher(uuid.get());
        if (m.find()) {
            return Optional.of(m.group(2));
        }

        return Optional.absent();
    }

    /**
     * Perform a best attempt at making a {@link String} pretty to be displayed in the UI when
     * attempting to explain the user that the role comes from TeamForge
     */
    public static String formatRoleName(String projectName, String roleName) {
        // The prefix already ends with a colon; ("Alpha", "Dev") gives "TF: Alpha: Dev".
        return String.format("%s %s: %s", ROLE_GROUP_NAME_PREFIX, projectName, roleName);
    }

    public static String formatGroupName(String groupName) {
        return String.format("%s %s", ROLE_GROUP_NAME_PREFIX, groupName);
    }

    public static String formatSiteAdminGroupName() {
        return String.format("%s %s", ROLE_GROUP_NAME_PREFIX, SITE_ADMINS_SUFIX);
    }

    public static String formatReplicationGroupName() {
        return String.format("%s %s", ROLE_GROUP_NAME_PREFIX, REPLICATION_SUFIX);
    }

    public static String formatNonRestrictedUsersVirtualRoleName() {
        return String.format("%s %s", ROLE_GROUP_NAME_PREFIX, NON_RESTRICTED_USERS_SUFFIX);
    }

    public static String formatSiteWideRoleName(String name) {
        // For example "Admin" gives "TF: Site Wide Role: Admin".
        return String.format("%s %s %s", ROLE_GROUP_NAME_PREFIX, SITE_WIDE, name);
    }

    public static String formatSiteWideVirtualRoleName(UUID uuid) {
        String roleId = uuid.get();
        // Checked first because the two-segment pattern cannot match this three-part UUID. Any
        // other UUID the pattern rejects throws a RuntimeException.
        if (SITE_WIDE_VIRTUAL_PROJECT_ADMIN_ROLE.equals(roleId)) {
            return formatSiteWideVirtualRoleName("project_admin");
        } else {
            Matcher m = SITE_WIDE_ROLE_PATTERN.matcher(roleId);
            if (!m.find()) {
                throw new RuntimeException(String.format("Cannot parse site wide role with uuid: %s", roleId));
            }
            return formatSiteWideVirtualRoleName(m.group(1), m.group(2));
        }
    }

    public static String formatSiteWideVirtualRoleName(String permission, AccessLevel level) {
        return formatSiteWideVirtualRoleName(permission, level.getLevelId());
    }

    public static String formatSiteWideVirtualRoleName(String permission) {
        return String.format("%s %s", ROLE_GROUP_NAME_PREFIX, String.format(VIRTUAL_NO_ACCESS_SITE_WIDE, StringUtils.underscoreToUpperCamelWithSpaces(permission)));
    }

    public static String formatProjectAdminGroupName(String projectId, Optional<String> descr) {
        //TF: Project Admin for projI
        String groupName = String.format("%s Project Admin for %s", ROLE_GROUP_NAME_PREFIX, projectId);
        // The description is appended only when it is present and non-empty; for example "TF:
        // Project Admin for proj1 (Alpha)".
        if (descr.isPresent() && !Strings.isNullOrEmpty(descr.get())) {
            groupName += String.format(" (%s)", descr.get());
        }
        return groupName;
    }

    public static String formatProjectMemberGroupName(String projectId, Optional<String> descr) {
        //TF: Project Member of projI
        String groupName = String.format("%s Project Member of %s", ROLE_GROUP_NAME_PREFIX, projectId);
        if (descr.isPresent() && !Strings.isNullOrEmpty(descr.get())) {
            groupName += String.format(" (%s)", descr.get());
        }
        return groupName;
    }

    public static String formatDirectProjectMemberGroupName(String projectId, Optional<String> descr) {
        //TF: Direct Project Member of projI
        String groupName = String.format("%s Direct Project Member of %s", ROLE_GROUP_NAME_PREFIX, projectId);
        if (descr.isPresent() && !Strings.isNullOrEmpty(descr.get())) {
            groupName += String.format(" (%s)", descr.get());
        }
        return groupName;
    }

    public static String formatTeamName(String name, String id) {
        // For example ("Blue", "team3") gives "TF: Team: Blue (team3)".
        return String.format("%s Team: %s (%s)", ROLE_GROUP_NAME_PREFIX, name, id);
    }

    private static String formatSiteWideVirtualRoleName(String permission, String level) {
        // The level is taken as lowerCamel and only its first letter is capitalised, for example
        // "read" to "Read".
        return String.format("%s %s", ROLE_GROUP_NAME_PREFIX, String.format(VIRTUAL_SITE_WIDE, CaseFormat.LOWER_CAMEL.to(CaseFormat.UPPER_CAMEL, level), StringUtils.underscoreToUpperCamelWithSpaces(permission)));
    }

    private static boolean isRole(Pattern pattern, UUID uuid) {
        // A null uuid or a null value gives false instead of throwing.
        return uuid != null && uuid.get() != null && pattern.matcher(uuid.get()).matches();
    }

    /**
     * Not null-safe; the uuid and its value must be non-null.
     */
    private static Optional<String> getProjIdFromRole(Pattern pattern, UUID uuid) {
        Matcher m = pattern.matcher(uuid.get());
        if (m.find()) {
            return Optional.fromNullable(m.group(1));
        }

        return Optional.absent();
    }

    /**
     * Only static helpers; no instances.
     */
    private AccountGroupUtil() {
        // Hide constructor
    }
}
