/*
 * TeamForge stand-in (stubs/teamforge): the TeamApp service (ce-soap60/services/TeamApp): a
 * project's teams and their members, from the state.
 */
package standin.teamforge;

import com.galroto.ce.soap60.fault.InvalidSessionFault;
import com.galroto.ce.soap60.fault.NoSuchObjectFault;
import com.galroto.ce.soap60.webservices.cemain.UserSoapList;
import com.galroto.ce.soap60.webservices.cemain.UserSoapRow;
import com.galroto.ce.soap60.webservices.team.ITeamAppSoap;
import com.galroto.ce.soap60.webservices.team.TeamSoapDO;
import com.galroto.ce.soap60.webservices.team.TeamSoapList;
import com.galroto.ce.soap60.webservices.team.TeamSoapRow;

import java.util.ArrayList;
import java.util.List;

public class TeamAppService extends SoapService implements ITeamAppSoap {
  TeamAppService(State state, Sessions sessions) {
    super(state, sessions);
  }

  @Override
  public TeamSoapList getTeamListForProject(String sessionId, String projectId)
      throws InvalidSessionFault, NoSuchObjectFault {
    caller(sessionId);
    project(projectId);
    List<TeamSoapRow> rows = new ArrayList<>();
    for (State.Team t : state.teams) {
      if (projectId.equals(t.projectId)) {
        TeamSoapRow row = new TeamSoapRow();
        row.setId(t.id);
        row.setTitle(t.title);
        rows.add(row);
      }
    }
    TeamSoapList list = new TeamSoapList();
    list.setDataRows(rows.toArray(new TeamSoapRow[0]));
    return list;
  }

  @Override
  public TeamSoapDO getTeamData(String sessionId, String teamId) throws InvalidSessionFault,
      NoSuchObjectFault {
    caller(sessionId);
    State.Team team = team(teamId);
    TeamSoapDO result = new TeamSoapDO();
    result.setId(team.id);
    result.setProjectId(team.projectId);
    result.setTitle(team.title);
    return result;
  }

  @Override
  public UserSoapList getTeamMemberList(String sessionId, String teamId)
      throws InvalidSessionFault, NoSuchObjectFault {
    caller(sessionId);
    List<UserSoapRow> rows = new ArrayList<>();
    for (String username : team(teamId).members) {
      State.User u = state.user(username);
      if (u != null) {
        UserSoapRow row = new UserSoapRow();
        row.setUsername(u.username);
        row.setFullName(u.fullName);
        row.setEmail(u.email);
        row.setStatus(u.status);
        rows.add(row);
      }
    }
    UserSoapList list = new UserSoapList();
    list.setDataRows(rows.toArray(new UserSoapRow[0]));
    return list;
  }

  private State.Team team(String teamId) throws NoSuchObjectFault {
    return found(teamId == null ? null : state.team(teamId), "team", teamId);
  }
}
