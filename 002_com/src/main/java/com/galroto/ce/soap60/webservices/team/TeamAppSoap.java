/*
 * Exposes team operations over SOAP: creating, editing, reading, deleting and listing teams and
 * their members. Each method first registers the caller's session with checkAndSaveSessionId, then
 * validates arguments and checks project admin or membership rights, and only after that calls the
 * team service from getTeam(), passing the caller's session GUID as a one-element array. Checked
 * service exceptions are mapped one to one onto SOAP faults, while any SfSystemException is logged
 * and rethrown as SystemFault. Results are converted with the marshalers for single teams, team
 * lists and user lists.
 */
package com.galroto.ce.soap60.webservices.team;

import com.galroto.ce.soap60.fault.DeleteTeamFault;
import com.galroto.ce.soap60.fault.IllegalArgumentFault;
import com.galroto.ce.soap60.fault.InvalidProjectFault;
import com.galroto.ce.soap60.fault.InvalidSessionFault;
import com.galroto.ce.soap60.fault.InvalidTeamFault;
import com.galroto.ce.soap60.fault.NoSuchObjectFault;
import com.galroto.ce.soap60.fault.ObjectAlreadyExistsFault;
import com.galroto.ce.soap60.fault.PermissionDeniedFault;
import com.galroto.ce.soap60.fault.SystemFault;
import com.galroto.ce.soap60.fault.VersionMismatchFault;
import com.galroto.ce.soap60.webservices.WebService;
import com.galroto.ce.soap60.webservices.cemain.UserSoapList;
import com.galroto.ce.soap60.webservices.cemain.UserSoapListMarshaler;
import com.galroto.ctf.common.exceptions.DeleteTeamException;
import com.galroto.ctf.common.exceptions.InvalidProjectException;
import com.galroto.ctf.common.exceptions.InvalidTeamException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.common.server.team.domain.Team;
import com.vasoftware.sf.common.SfSystemException;
import com.vasoftware.sf.common.logger.Logger;
import com.vasoftware.sf.common.user.UserDataConverter;
import com.vasoftware.sf.common.util.StringUtil;
import com.vasoftware.sf.server.services.user.UserList;
import com.vasoftware.sf.server.types.ProjectKey;
import com.vasoftware.sf.server.types.ProjectType;
import com.vasoftware.sf.server.types.UserSessionKey;
import com.vasoftware.sf.server.types.UserType;

import java.util.Arrays;
import java.util.List;

public class TeamAppSoap extends WebService implements ITeamAppSoap {

    private final static Logger smLogger = Logger.getLogger(TeamAppSoap.class);

    private final static int MAX_SIZE = 2000000;

    /** See Interface Documented Comments */
    public TeamSoapDO createTeam(String sessionId, String projectId, String title, String description, String parentTeamId, String teamOwnerUserName, String[] memberUserNames)
            throws InvalidSessionFault, PermissionDeniedFault, SystemFault, NoSuchObjectFault, ObjectAlreadyExistsFault, IllegalArgumentFault, InvalidProjectFault, InvalidTeamFault {
        try {
            // Runs before every other step; later calls read the caller's key through
            // getSessionKey() to build the GUID array handed to the team service.
            checkAndSaveSessionId(sessionId);
            validateString("title",title);
            assertNormalProject(projectId);
            // A parent id that StringUtil.isEmpty reports as empty, such as "", is replaced by
            // "team-root", so a team created without a parent is placed under that id.
            if (StringUtil.isEmpty(parentTeamId)) { //especially when parentTeamID is "".
				parentTeamId = "team-root";
			}

            // Admin rights on the target project are required before member names are checked or
            // anything is created.
            requireProjectAdminPermission(projectId);
            Team team;
            try {
                // A null member array is passed on as a null list. Any returned names make the
                // call fail: for members {"u1","u2"} where only u2 is outside the project, the
                // message becomes "User u2 not a member of project" and surfaces as
                // InvalidTeamFault.
                List<String> invalidProjectMembers = 	filterInvalidProjMembers( projectId , 	  memberUserNames!=null? Arrays.asList(memberUserNames) : null);
                if (invalidProjectMembers != null && invalidProjectMembers.size() > 0) {
                    String invalidUsersList = StringUtil.join(invalidProjectMembers.toArray(new String[invalidProjectMembers.size()]), ",");
                    throw new InvalidTeamException("User " + invalidUsersList + " not a member of project");
                }
                // Creation happens only after every listed member passed the project check above;
                // the owner name is not checked here and is passed to the service as given.
                team = getTeam().create(title,
                                       description,
                                       projectId,
                                       parentTeamId,
                                       teamOwnerUserName,
                                       null,
                                       memberUserNames!=null? Arrays.asList(memberUserNames) : null,
                                       new String[]{getSessionKey().getGuid()}

                );

            } catch (NoSuchObjectException e) {
                throw new NoSuchObjectFault(e);
            } catch (InvalidProjectException e) {
                throw new InvalidProjectFault(e);
            } catch (InvalidTeamException e) {
				throw new InvalidTeamFault(e);
			}
            // The service's Team is converted to the SOAP data object; the cast relies on the
            // marshaler returning a TeamSoapDO for a Team.
            return (TeamSoapDO)TeamSoapDOMarshaler.getInstance().rmiToSoap(team);
        } catch (SfSystemException e) {
            smLogger.error( "Unexpected System Exception", e);
            throw new SystemFault(e);
        }
    }

    /**
     * Edits a team's fields and members. The call is refused for a locked project, and otherwise
     * allowed to project admins and to the team's owner; the version argument goes to the service,
     * and a mismatch is reported as VersionMismatchFault.
     */
    public void setTeamData(String sessionId, String teamId, String title, String description, String teamOwnerUserName, String[] memberUserNames, int version)
            throws InvalidSessionFault, PermissionDeniedFault, SystemFault, NoSuchObjectFault, ObjectAlreadyExistsFault, IllegalArgumentFault, InvalidTeamFault, VersionMismatchFault {
        try {
            checkAndSaveSessionId(sessionId);
            validateString("title",title);
            validateString("teamId",teamId);

            // The team is loaded first because its project id drives the lock and permission
            // checks; an unknown teamId ends in NoSuchObjectFault through the outer catch.
            Team team = getTeam().getTeamData(teamId, new String[]{getSessionKey().getGuid()});
            // A locked project refuses every caller, admins and owner included, before either
            // right is checked.
            if (getCoreService().getProjectData(new ProjectKey(team.getProjectId()),
                new UserSessionKey[]{getSessionKey()}).getLocked()) {

                throw new PermissionDeniedFault("Permission denied. You do not have access to Project administration.");
            } else {

                // The admin check uses the team's project key together with that project's path.
                boolean isAdmin = this.hasPermission(
                    new ProjectKey(team.getProjectId()),
                    ProjectType.CATEGORY_ADMIN.ADMIN,
                    getProjectPath(team.getProjectId())
                );
                if (!isAdmin) {
                    try {
                        // The owner's user id is the user type prefix followed by the surrogate
                        // id, e.g. surrogate id 42 gives the prefix plus "42".
                        String teamOwnerId = UserType.getType().getPrefix() + String.valueOf(team.getTeamOwnerSurrogateId());
                        // A surrogate id of 0 is treated as no owner and denies at once, skipping
                        // the lookup; otherwise the caller's name must equal the owner's username
                        // exactly.
                        if (team.getTeamOwnerSurrogateId() == 0 || !getUserName().equals(getUser().getUsername(teamOwnerId, new String[0]))) {
							throw new PermissionDeniedFault("User " + getUserName() + " is not a team owner or project admin to edit a team");
						}
                    } catch (NoSuchObjectException e) {
                        throw new PermissionDeniedFault("User " + getUserName() + " is not a team owner or project admin to edit a team");
                    }


                }
                // Member validation runs after the permission check, so a caller without rights
                // learns nothing about which names are project members.
                List<String> invalidProjectMembers = filterInvalidProjMembers( team.getProjectId() , 	   memberUserNames!=null? Arrays.asList(memberUserNames) : null);
                if (invalidProjectMembers != null && invalidProjectMembers.size() > 0) {
                    String invalidUsersList = StringUtil.join(invalidProjectMembers.toArray(new String[invalidProjectMembers.size()]), ",");
                    throw new InvalidTeamException("User " + invalidUsersList + " not a member of project");
                }
                // The version is forwarded unchanged so the service can detect concurrent edits;
                // the owner name is passed as given.
                getTeam().setTeamData(teamId, title, description, teamOwnerUserName, null, memberUserNames!=null? Arrays.asList(memberUserNames) : null, version, new String[]{getSessionKey().getGuid()});
            }
        } catch (NoSuchObjectException e) {
        	throw new NoSuchObjectFault(e);
        } catch (VersionMismatchException e) {
            throw new VersionMismatchFault(e);
        } catch (InvalidTeamException e) {
			throw new InvalidTeamFault(e);
		} catch (SfSystemException e) {
            smLogger.error( "Unexpected System Exception", e);
            throw new SystemFault(e);
        }

    }

    /**
     * Reading a team needs only membership in the team's project, not admin rights.
     */
    public TeamSoapDO getTeamData(String sessionId, String teamId)
            throws InvalidSessionFault, PermissionDeniedFault, SystemFault, NoSuchObjectFault, ObjectAlreadyExistsFault, IllegalArgumentFault {
        try {
            checkAndSaveSessionId(sessionId);
            validateString("teamId",teamId);
            Team team;
            try {
                // The project id for the membership check comes from the team itself, so the team
                // must be loaded before the check; an unknown id gives NoSuchObjectFault.
                team = getTeam().getTeamData(teamId, new String[]{getSessionKey().getGuid()});

                requireProjectMembership(team.getProjectId());
            } catch (NoSuchObjectException e) {
                throw new NoSuchObjectFault(e);
            }


            return (TeamSoapDO)TeamSoapDOMarshaler.getInstance().rmiToSoap(team);
        } catch (SfSystemException e) {
            smLogger.error( "Unexpected System Exception", e);
            throw new SystemFault(e);
        }
    }

    /**
     * Deletes a team once the caller is shown to be admin of the team's project; refusals from the
     * service come back as DeleteTeamFault.
     */
    public void deleteTeam(String sessionId, String teamId)
            throws InvalidSessionFault, PermissionDeniedFault, SystemFault, NoSuchObjectFault, IllegalArgumentFault, DeleteTeamFault {
    	try {
            checkAndSaveSessionId(sessionId);
            validateString("teamId",teamId);
            // The lookup supplies the project id for the permission check and also makes an
            // unknown teamId fail as NoSuchObjectFault before any delete is attempted.
            Team team = getTeam().getTeamData(teamId,new String[]{getSessionKey().getGuid()});
            requireProjectAdminPermission(team.getProjectId());
            getTeam().deleteTeam(teamId, new String[]{getSessionKey().getGuid()});
        } catch (DeleteTeamException e){
            throw new DeleteTeamFault(e);
        } catch (NoSuchObjectException e) {
        	throw new NoSuchObjectFault(e);
        } catch (SfSystemException e) {
            smLogger.error( "Unexpected System Exception", e);
            throw new SystemFault(e);
        }
    }

    /**
     * Lists a project's teams for any project member; the project id is validated and passed
     * through assertNormalProject before the membership check.
     */
    public TeamSoapList getTeamListForProject(String sessionId, String projectId)
            throws InvalidSessionFault, PermissionDeniedFault, SystemFault, NoSuchObjectFault, ObjectAlreadyExistsFault, IllegalArgumentFault, InvalidProjectFault {
        try {
            checkAndSaveSessionId(sessionId);
            validateString("projectId", projectId);
            assertNormalProject(projectId);
            requireProjectMembership(projectId);
            Iterable<Team> teams;
            try {
                teams = getTeam().getTeams(projectId, false, true, new String[] { getSessionKey().getGuid() });

            } catch (InvalidProjectException e) {
                throw new InvalidProjectFault(e);
            }
            // The whole Iterable returned by the service is marshaled into one TeamSoapList.
            return (TeamSoapList) TeamSoapListMarshaler.getInstance().rmiToSoap(teams);
        } catch (SfSystemException e) {
            smLogger.error( "Unexpected System Exception", e);
            throw new SystemFault(e);
        }
    }

    /**
     * Lists the child teams of parentTeamId; access is granted by membership in the parent team's
     * project.
     */
    public TeamSoapList getChildTeamList(String sessionId, String parentTeamId)
            throws InvalidSessionFault, PermissionDeniedFault, SystemFault, NoSuchObjectFault, ObjectAlreadyExistsFault, IllegalArgumentFault {
        try {
            checkAndSaveSessionId(sessionId);
            validateString("parentTeamId", parentTeamId);
            Iterable<Team> teams;
            try {
                // The parent is loaded only to find its project; an unknown parent id gives
                // NoSuchObjectFault before any child lookup.
                Team team = getTeam().getTeamData(parentTeamId, new String[] { getSessionKey().getGuid() });
                requireProjectMembership(team.getProjectId());
                teams = getTeam().getChildTeams(parentTeamId, true, new String[] { getSessionKey().getGuid() });
            } catch (NoSuchObjectException e) {
                throw new NoSuchObjectFault(e);
            }
            return (TeamSoapList)TeamSoapListMarshaler.getInstance().rmiToSoap(teams);
        } catch (SfSystemException e) {
            smLogger.error( "Unexpected System Exception", e);
            throw new SystemFault(e);
        }
    }
    

    /** See Interface Documented Comments */
    public UserSoapList getTeamMemberList(String sessionId, String teamId)
            throws InvalidSessionFault, PermissionDeniedFault, SystemFault, NoSuchObjectFault, ObjectAlreadyExistsFault, IllegalArgumentFault {
        try {
            checkAndSaveSessionId(sessionId);
            validateString("teamId", teamId);
            UserList members;
            try {
                Team team = getTeam().getTeamData(teamId, new String[] { getSessionKey().getGuid() });
                requireProjectMembership(team.getProjectId());
                // The service's member records pass through UserDataConverter into a UserList,
                // which is what is marshaled below.
                members = UserDataConverter.convertToUserList(getTeam().getTeamMembers(teamId, new String[] { getSessionKey().getGuid() }));
            } catch (NoSuchObjectException e1) {
                throw new NoSuchObjectFault(e1);
            }
            return (UserSoapList)UserSoapListMarshaler.getInstance().rmiToSoap(members);
        } catch (SfSystemException e2) {
            smLogger.error("Unexpected System Exception", e2);
            throw new SystemFault(e2);
        }
    }

	
}
