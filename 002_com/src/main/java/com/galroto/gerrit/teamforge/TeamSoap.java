/*
 * Gives typed access to the TeamForge team SOAP service on top of AbstractRemote, which is built
 * from the stub pool, the session id provider, the access synchronizer, a connection ensurer and
 * the retry limit. Each public method wraps one service call in a RemoteCallable. The callable
 * receives a stub and a session id and is handed to doRemoteCall, which returns a Response. The
 * nested ensurer probes the connection with a real team request only when the discovered TeamForge
 * version is 80 or higher. On older versions it returns an empty list without calling the service.
 */
package com.galroto.gerrit.teamforge;

import com.galroto.ce.soap60.webservices.cemain.UserSoapList;
import com.galroto.ce.soap60.webservices.team.ITeamAppSoap;
import com.galroto.ce.soap60.webservices.team.TeamSoapDO;
import com.galroto.ce.soap60.webservices.team.TeamSoapList;
import com.galroto.gerrit.annotations.MaximumRemoteCallRetry;
import com.galroto.gerrit.annotations.ReconnectInterval;
import com.google.gerrit.common.auth.AuthException;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.rmi.RemoteException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class TeamSoap
    extends AbstractRemote<ITeamAppSoap> {

  private static final Logger LOG =
      LoggerFactory.getLogger(TeamSoap.class);

  @Inject
  TeamSoap(TeamSoapPool pool,
      TeamAppEnsurer ensurer,
      TeamForgeSessionIdProvider provider,
      RemoteAccessSynchronizer synchronizer,
      @MaximumRemoteCallRetry int maxRetryCount)
      throws AuthException {
    // The ensurer is passed fourth, after the synchronizer, matching the base constructor's
    // parameter order.
    super(pool, provider, synchronizer, ensurer, maxRetryCount);
  }

  /**
   * Calls TeamApp getTeamListForProject to validate if it's alive
   */
  private static class TeamAppEnsurer
      extends SoapAppConnectionEnsurer<ITeamAppSoap, TeamSoapList> {
    /**
     * Held as a Provider, so the discoverer is looked up on every probe and not when the ensurer
     * is built.
     */
    private final Provider<TeamForgeVersionDiscoverer> versionDiscovery;

    @Inject
    TeamAppEnsurer(SharedTeamForgeStatus sharedStatus,
        TeamForgeSessionIdProvider provider,
        RemoteAccessSynchronizer synchronizer,
        Provider<TeamForgeVersionDiscoverer> discoverer,
        @ReconnectInterval long reconnectInterval) {
      super(sharedStatus, provider, synchronizer, reconnectInterval);
      this.versionDiscovery = discoverer;
    }

    @Override
    public TeamSoapList call(ITeamAppSoap team, String session)
        throws RemoteException {
      // The first call may trigger version discovery and can throw if the version cannot be
      // determined. For example, a discovered VERSION_81 (81 >= 80) sends the request, while
      // VERSION_70 (70 < 80) logs and skips it.
      if (versionDiscovery.get().get().code >= TeamForgeVersionDiscoverer
          .Version.VERSION_80.code) {
        return team.getTeamListForProject(session, "proj1001");
      } else {
        LOG.info("TemaForge SOAP Team Service is not available for {}.",
            versionDiscovery.get().get());
        // A new empty list stands in for the service answer on versions without the team service.
        return new TeamSoapList();
      }
    }

    @Override
    public String name() { 
      return
          "TeamSoap app ensurer (uses getTeamListForProject(proj10001) to ensure connection)";
    }
    
    @Override
    public boolean requireSession() {
      return true;
    }
  }

  /**
   * The project id is passed unchanged to the service, and the returned Response wraps whatever
   * doRemoteCall produces.
   */
  public Response<TeamSoapList> getTeamListForProject(final String projectId) {
    return super.doRemoteCall(
        new RemoteCallable<ITeamAppSoap, TeamSoapList>() {
          @Override
          public String name() {
            // The name embeds the project id, so each call can be told apart by its argument.
            return String.format("getTeamListForProject(%s)", projectId);
          }

          @Override
          public TeamSoapList call(ITeamAppSoap rbac, String sessionId)
              throws RemoteException {
            return rbac.getTeamListForProject(sessionId, projectId);
          }
        });
  }

  public Response<TeamSoapDO> getTeamData(final String teamId) {
    return super.doRemoteCall(
        new RemoteCallable<ITeamAppSoap, TeamSoapDO>() {
          @Override
          public String name() {
            return String.format("getTeamData(%s)", teamId);
          }

          @Override
          public TeamSoapDO
          call(ITeamAppSoap rbac, String sessionId) throws RemoteException {
            return rbac.getTeamData(sessionId, teamId);
          }
        });
  }

  public Response<UserSoapList> getTeamMembersDataList(final String teamId) {
    return
        super.doRemoteCall(new RemoteCallable<ITeamAppSoap, UserSoapList>() {
          @Override
          public String name() {
            // The name uses the remote method getTeamMemberList, which differs from this public
            // method's name.
            return String.format("getTeamMemberList(%s)", teamId);
          }

          @Override
          public UserSoapList call(ITeamAppSoap rbac, String sessionId)
              throws RemoteException {
            return rbac.getTeamMemberList(sessionId, teamId);
          }
        });
  }
}
