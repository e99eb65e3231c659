/*
 * Declares the remote operations of a SOAP service covering sessions and login, passwords,
 * permission checks, projects and templates, project groups, user groups, users, associations,
 * attachments, audit and version history, quotas, configuration values and linked applications.
 * Apart from getApiVersion, loginAnonymous, login, loginWithToken, doMandatoryPasswordChange and
 * getWebAndSoapSessionId, every operation takes a session id string as its first argument. Results
 * are scalars, strings or the ...SoapDO and ...SoapList types of this package. Every method
 * declares java.rmi.RemoteException, which Axis faults such as WebServiceFault extend, so callers
 * must handle it on each call.
 */
package com.galroto.ce.soap60.webservices.cemain;

/**
 * Most identifiers here (session, project, user, group, artifact and object ids) are plain
 * strings, so a value passed in the wrong position still compiles; argument order has to be
 * checked against each declaration.
 */
public interface IGalroToSoap {
    /**
     * Unlike getApiVersion on the next line, this variant requires a session id.
     */
    public java.lang.String getVersion(java.lang.String sessionId) throws java.rmi.RemoteException;
    public java.lang.String getApiVersion() throws java.rmi.RemoteException;
    public void keepAlive(java.lang.String sessionId) throws java.rmi.RemoteException;
    /**
     * Takes a client id rather than credentials; the same kind of client id is the second argument
     * of logoff.
     */
    public java.lang.String loginAnonymous(java.lang.String clientId) throws java.rmi.RemoteException;
    public java.lang.String login(java.lang.String username, java.lang.String password) throws java.rmi.RemoteException;
    /**
     * Same shape as login, with a token in place of the password.
     */
    public java.lang.String loginWithToken(java.lang.String username, java.lang.String token) throws java.rmi.RemoteException;
    public void logoff(java.lang.String sessionId, java.lang.String clientId) throws java.rmi.RemoteException;
    /**
     * Works from a username and the old password instead of a session id, and returns a string,
     * whereas changePassword below needs a session and returns only a boolean.
     */
    public java.lang.String doMandatoryPasswordChange(java.lang.String username, java.lang.String oldPassword, java.lang.String newPassword) throws java.rmi.RemoteException;
    public boolean changePassword(java.lang.String sessionId, java.lang.String oldPassword, java.lang.String newPassword) throws java.rmi.RemoteException;
    /**
     * The includeParents flag is specific to the group listing; listUsersWithGeneralPermission
     * takes the same name, projectId and path but has no such flag.
     */
    public UserGroupSoapList listGroupsWithGeneralPermission(java.lang.String sessionId, java.lang.String name, java.lang.String projectId, java.lang.String path, boolean includeParents) throws java.rmi.RemoteException;
    /**
     * Locates the permission by name within a project and path; hasGeneralPermission further down
     * has the same parameter shape.
     */
    public boolean hasPermission(java.lang.String sessionId, java.lang.String userId, java.lang.String name, java.lang.String projectId, java.lang.String path) throws java.rmi.RemoteException;
    /**
     * Second form of the check, addressed by a permission type id and a single artifact id instead
     * of project and path.
     */
    public boolean hasPermission2(java.lang.String sessionId, java.lang.String userId, java.lang.String permissionTypeId, java.lang.String artifactId) throws java.rmi.RemoteException;
    public ProjectSoapList getProjectList(java.lang.String sessionId, boolean includeInactive) throws java.rmi.RemoteException;
    /**
     * Scoped to one user's tracker id; searchRecursively is separate from includeInactive, and
     * both are required.
     */
    public ProjectSoapList getProjectListForUser(java.lang.String sessionId, java.lang.String userTrackerId, boolean includeInactive, boolean searchRecursively) throws java.rmi.RemoteException;
    /**
     * Lists the children of parentProjectId, with recursive choosing whether deeper descendants
     * are included.
     */
    public ProjectSoapList getSubprojectList(java.lang.String sessionId, java.lang.String parentProjectId, boolean recursive) throws java.rmi.RemoteException;
    public ProjectSoapDO createProject(java.lang.String sessionId, java.lang.String path, java.lang.String title, java.lang.String description) throws java.rmi.RemoteException;
    /**
     * Besides title and description, takes an array of users and the path of an existing project
     * to build the template from.
     */
    public ProjectSoapDO createOrReplaceProjectTemplate(java.lang.String sessionId, java.lang.String pathOfTemplate, java.lang.String title, java.lang.String description, java.lang.String[] userList, java.lang.String pathOfSourceProject) throws java.rmi.RemoteException;
    /**
     * Names the template by templateId, which is the kind of id listTemplates can supply.
     */
    public ProjectSoapDO createProjectFromTemplate(java.lang.String sessionId, java.lang.String path, java.lang.String title, java.lang.String description, java.lang.String templateId) throws java.rmi.RemoteException;
    public ProjectSoapList listTemplates(java.lang.String sessionId) throws java.rmi.RemoteException;
    public ProjectSoapList findProjects(java.lang.String sessionId, java.lang.String simpleFilterExpression) throws java.rmi.RemoteException;
    /**
     * Both lockProject and unLockProject return the project's data object rather than void.
     */
    public ProjectSoapDO lockProject(java.lang.String sessionId, java.lang.String projectId) throws java.rmi.RemoteException;
    public ProjectSoapDO unLockProject(java.lang.String sessionId, java.lang.String projectId) throws java.rmi.RemoteException;
    public ProjectSoapDO getProjectData(java.lang.String sessionId, java.lang.String projectId) throws java.rmi.RemoteException;
    public ProjectMemberSoapList getProjectMemberList(java.lang.String sessionId, java.lang.String projectId) throws java.rmi.RemoteException;
    public UserSoapList listProjectAdmins(java.lang.String sessionId, java.lang.String projectId) throws java.rmi.RemoteException;
    public UserGroupSoapList getUserGroupListForProject(java.lang.String sessionId, java.lang.String projectId) throws java.rmi.RemoteException;
    public void addProjectMember(java.lang.String sessionId, java.lang.String projectId, java.lang.String userId) throws java.rmi.RemoteException;
    /**
     * Adds a whole user group to the project, whereas addProjectMember adds a single user.
     */
    public void addProjectGroupMember(java.lang.String sessionId, java.lang.String projectId, java.lang.String userGroupId) throws java.rmi.RemoteException;
    public void removeProjectMember(java.lang.String sessionId, java.lang.String projectId, java.lang.String userId) throws java.rmi.RemoteException;
    public UserGroupSoapDO createUserGroup(java.lang.String sessionId, java.lang.String name, java.lang.String desc) throws java.rmi.RemoteException;
    public UserGroupSoapDO getUserGroupData(java.lang.String sessionId, java.lang.String userGroupId) throws java.rmi.RemoteException;
    public void setUserGroupData(java.lang.String sessionId, UserGroupSoapDO userGroup) throws java.rmi.RemoteException;
    public void deleteUserGroup(java.lang.String sessionId, java.lang.String userGroupId) throws java.rmi.RemoteException;
    public UserGroupSoapList getUserGroupList(java.lang.String sessionId) throws java.rmi.RemoteException;
    public UserGroupSoapList getUserGroupListForUser(java.lang.String sessionId, java.lang.String userId) throws java.rmi.RemoteException;
    public UserSoapList getUserGroupMembers(java.lang.String sessionId, java.lang.String userGroupId) throws java.rmi.RemoteException;
    public void addUserGroupMember(java.lang.String sessionId, java.lang.String userGroupId, java.lang.String userId) throws java.rmi.RemoteException;
    public void removeUserGroupMember(java.lang.String sessionId, java.lang.String userGroupId, java.lang.String userId) throws java.rmi.RemoteException;
    /**
     * Has eleven parameters, most of them strings, including both emailAddress and email as well
     * as level1 and level2, so positional mistakes are not caught by the compiler; restrictedUser
     * and superUser are booleans.
     */
    public UserSoapDO createUser(java.lang.String sessionId, java.lang.String username, java.lang.String password, java.lang.String emailAddress, java.lang.String level1, java.lang.String level2, java.lang.String email, java.lang.String locale, boolean restrictedUser, boolean superUser, final java.lang.String timeZone) throws java.rmi.RemoteException;
    public UserSoapDO getUserData(java.lang.String sessionId, java.lang.String userId) throws java.rmi.RemoteException;
    /**
     * Returns User2SoapDO, the type that User2SoapDOMarshaler converts to and from the server-side
     * UserDO, instead of UserSoapDO.
     */
    public User2SoapDO getUserData2(java.lang.String sessionId, java.lang.String userId) throws java.rmi.RemoteException;
    public UserSoapDO getUserByEmail(java.lang.String sessionId, java.lang.String email) throws java.rmi.RemoteException;
    public UserSoapDO getUserByName(java.lang.String sessionId, java.lang.String name) throws java.rmi.RemoteException;
    public UserSoapDO getCurrentUserData(java.lang.String sessionId) throws java.rmi.RemoteException;
    public void setUserData(java.lang.String sessionId, UserSoapDO user) throws java.rmi.RemoteException;
    public UserSoapList findUsers(java.lang.String sessionId, java.lang.String simpleFilterExpression) throws java.rmi.RemoteException;
    /**
     * Selects users through a SoapFilter object rather than the simple filter expression string
     * that findUsers takes.
     */
    public UserSoapList getUserList(java.lang.String sessionId, com.galroto.ce.soap60.types.SoapFilter includedUsersFilter) throws java.rmi.RemoteException;
    /**
     * Access level is an int both here and in setProjectAccessLevel.
     */
    public int getProjectAccessLevel(java.lang.String sessionId, java.lang.String projectId) throws java.rmi.RemoteException;
    public void setProjectAccessLevel(java.lang.String sessionId, java.lang.String projectId, int accessLevel) throws java.rmi.RemoteException;
    public CommentSoapList getCommentList(java.lang.String sessionId, java.lang.String artifactId) throws java.rmi.RemoteException;
    public AttachmentSoapList listAttachments(java.lang.String sessionId, java.lang.String artifactId) throws java.rmi.RemoteException;
    /**
     * Requires both the attachment id and the artifact it belongs to, in that order.
     */
    public void deleteAttachment(java.lang.String sessionId, java.lang.String attachmentId, java.lang.String artifactId) throws java.rmi.RemoteException;
    public void createAssociation(java.lang.String sessionId, java.lang.String sourceId, java.lang.String targetId, java.lang.String type) throws java.rmi.RemoteException;
    /**
     * Same as createAssociation, with titles for both ends; changeIAObjectTitle can later change a
     * title by source id.
     */
    public void createAssociationWithTitles(java.lang.String sessionId, java.lang.String sourceId, java.lang.String targetId, java.lang.String type, java.lang.String sourceTitle, java.lang.String destinationTitle) throws java.rmi.RemoteException;
    public void changeIAObjectTitle(java.lang.String sessionId, java.lang.String sourceId, java.lang.String newTitle) throws java.rmi.RemoteException;
    /**
     * Identifies the association by source and target only; unlike creation, no type argument is
     * passed.
     */
    public void deleteAssociation(java.lang.String sessionId, java.lang.String sourceId, java.lang.String targetId) throws java.rmi.RemoteException;
    /**
     * The two flags choose independently whether artifacts and users go with the project.
     */
    public void deleteProject(java.lang.String sessionId, java.lang.String projectId, boolean deleteArtifacts, boolean deleteUsers) throws java.rmi.RemoteException;
    public AssociationSoapList getAssociationList(java.lang.String sessionId, java.lang.String artifactId) throws java.rmi.RemoteException;
    public AuditHistorySoapList getAuditHistoryList(java.lang.String sessionId, java.lang.String artifactId, boolean includeRevisionInfo) throws java.rmi.RemoteException;
    public VersionInformationSoapList getVersionInformationList(java.lang.String sessionId, java.lang.String artifactId) throws java.rmi.RemoteException;
    public void reindexObject(java.lang.String sessionId, java.lang.String objectId) throws java.rmi.RemoteException;
    public java.lang.String getUserEffectiveMode(java.lang.String sessionId) throws java.rmi.RemoteException;
    public boolean isHostedMode(java.lang.String sessionId) throws java.rmi.RemoteException;
    /**
     * Disk usage and quota are both long values, and setProjectQuota takes the same type.
     */
    public long getProjectDiskUsage(java.lang.String sessionId, java.lang.String projectId) throws java.rmi.RemoteException;
    public long getProjectQuota(java.lang.String sessionId, java.lang.String projectId) throws java.rmi.RemoteException;
    public void setProjectQuota(java.lang.String sessionId, java.lang.String projectId, long projectQuota) throws java.rmi.RemoteException;
    public java.lang.String getConfigurationValue(java.lang.String sessionId, java.lang.String parameterName) throws java.rmi.RemoteException;
    public ProjectSoapDO getProjectByPath(java.lang.String sessionId, java.lang.String path) throws java.rmi.RemoteException;
    public UserSoapList listUsersWithGeneralPermission(java.lang.String sessionId, java.lang.String name, java.lang.String projectId, java.lang.String path) throws java.rmi.RemoteException;
    public boolean hasGeneralPermission(java.lang.String sessionId, java.lang.String userId, java.lang.String permissionName, java.lang.String projectId, java.lang.String path) throws java.rmi.RemoteException;
    public boolean hasSitewideRolePermission(java.lang.String sessionId, java.lang.String userId) throws java.rmi.RemoteException;
    public void setParentProject(java.lang.String sessionId, java.lang.String projectId, java.lang.String parentProjectId) throws java.rmi.RemoteException;
    /**
     * Accepts several project ids at once and returns their paths as a SoapNamedValues collection.
     */
    public com.galroto.ce.soap60.types.SoapNamedValues getProjectHierarchyPaths(java.lang.String sessionId, java.lang.String[] projectIds) throws java.rmi.RemoteException;
    public long getCurrentTime(java.lang.String sessionId) throws java.rmi.RemoteException;
    public boolean canReceiveOwnUpdates(java.lang.String sessionId) throws java.rmi.RemoteException;
    public ProjectGroupSoapDO createProjectGroup(java.lang.String sessionId, java.lang.String title, java.lang.String description) throws java.rmi.RemoteException;
    /**
     * The group id comes before the project id array here, while removeProjectsFromProjectGroup
     * takes the array first and the group id last.
     */
    public void addProjectsToProjectGroup(java.lang.String sessionId, java.lang.String projectGroupId, java.lang.String[] projectIdList) throws java.rmi.RemoteException;
    public ProjectGroupSoapList listProjectGroups(java.lang.String sessionId) throws java.rmi.RemoteException;
    public ProjectGroupSoapDO getProjectGroupData(java.lang.String sessionId, java.lang.String projectGroupId) throws java.rmi.RemoteException;
    public void setProjectGroupData(java.lang.String sessionId, ProjectGroupSoapDO projectGroupData) throws java.rmi.RemoteException;
    public void addProjectGroupAdmins(java.lang.String sessionId, java.lang.String projectGroupId, java.lang.String[] projectGroupAdminIdList) throws java.rmi.RemoteException;
    public void removeProjectGroupAdmins(java.lang.String sessionId, java.lang.String projectGroupId, java.lang.String[] projectGroupAdminIdList) throws java.rmi.RemoteException;
    public ProjectSoapList getMemberProjectsForProjectGroup(java.lang.String sessionId, java.lang.String projectGroupId) throws java.rmi.RemoteException;
    /**
     * Note the reversed order compared with addProjectsToProjectGroup: the project id array comes
     * before the group id.
     */
    public void removeProjectsFromProjectGroup(java.lang.String sessionId, java.lang.String[] projectIdList, java.lang.String projectGroupId) throws java.rmi.RemoteException;
    public void removeProjectGroupMember(java.lang.String sessionId, java.lang.String projectGroupId, java.lang.String memberId) throws java.rmi.RemoteException;
    public ProjectGroupMemberSoapList getProjectGroupMemberList(java.lang.String sessionId, java.lang.String projectGroupId) throws java.rmi.RemoteException;
    public ProjectGroupSoapList getProjectGroupsForProject(java.lang.String sessionId, java.lang.String projectId) throws java.rmi.RemoteException;
    /**
     * deleteSubordinateProjects decides whether the group's projects are deleted together with the
     * group.
     */
    public void deleteProjectGroup(java.lang.String sessionId, java.lang.String projectGroupId, boolean deleteSubordinateProjects) throws java.rmi.RemoteException;
    /**
     * Unlike listUsersWithGeneralPermission, this targets one object, identified by an id plus an
     * int object type.
     */
    public UserSoapList listUsersWithPermissionOnObject(java.lang.String sessionId, String permission, String objectId, int objectType) throws java.rmi.RemoteException;
    /**
     * The following session lookups each map one string to another; getWebAndSoapSessionId is the
     * only one that starts from a username instead of a session id.
     */
    public java.lang.String getSessionId(java.lang.String sessionId) throws java.rmi.RemoteException;
    public java.lang.String getJSessionId(java.lang.String sessionId) throws java.rmi.RemoteException;
    public java.lang.String getWebAndSoapSessionId(java.lang.String username) throws java.rmi.RemoteException;
    public java.lang.String getBroadCastMessage(java.lang.String sessionId) throws java.rmi.RemoteException;
    public java.lang.String getJSessionBySoapId(java.lang.String sessionId) throws java.rmi.RemoteException;
    public java.lang.String getUserSessionBySoapId(java.lang.String sessionId) throws java.rmi.RemoteException;
    
    /**
     * Create a site-wide application profile link
     * 
     * @param sessionId the session id
     * @param caption the caption of the app profile item
     * @param url the url of the app profile item itself
     * @param profileURL the profile url to deliver additional profile information 
     * @param openNewWindow if <code>false</code> the item should be opened within an iframe container
     * @return the object id of the app profile item
     * @throws java.rmi.RemoteException
     */ 
    public java.lang.String createSiteWideLinkedApp(java.lang.String sessionId, java.lang.String caption, java.lang.String url, java.lang.String profileURL, boolean openNewWindow) throws java.rmi.RemoteException;
    /**
     * Project-scoped counterpart of createSiteWideLinkedApp: takes a title instead of a caption,
     * icon key, file name and MIME type, and a singleSignon flag instead of openNewWindow.
     */
    public java.lang.String createProjectLinkedApp(java.lang.String sessionId, java.lang.String projectId, java.lang.String title, java.lang.String url, java.lang.String iconKey, java.lang.String iconFileName, java.lang.String iconMimeType, boolean singleSignon) throws java.rmi.RemoteException;
    /**
     * Lists the linked applications of one project.
     */
    public LinkedApplicationSoapList listProjectLinkedApps(java.lang.String sessionId, java.lang.String projectId) throws java.rmi.RemoteException;
}
