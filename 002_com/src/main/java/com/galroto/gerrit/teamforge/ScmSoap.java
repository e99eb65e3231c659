/*
 * Exposes TeamForge SCM SOAP operations as typed Response results for the plugin. Each public
 * method builds an anonymous RemoteCallable and hands it to the inherited doRemoteCall. The
 * callable holds a label in name() and the SOAP request in call(), and doRemoteCall supplies the
 * stub and session id. The injected external system id and integration user are bound once and
 * reused by the methods that address this Gerrit's own external system. The nested ScmAppEnsurer
 * is the connection probe given to the base class at construction, and it is keyed in shared state
 * by its simple class name.
 */
package com.galroto.gerrit.teamforge;

import com.galroto.ce.soap60.webservices.scm.ExternalSystemSoapDO;
import com.galroto.ce.soap60.webservices.scm.IScmAppSoap;
import com.galroto.ce.soap60.webservices.scm.ReplicaDataSoapDO;
import com.galroto.ce.soap60.webservices.scm.ReplicaRepositorySoapList;
import com.galroto.ce.soap60.webservices.scm.ReplicaServerSoapList;
import com.galroto.ce.soap60.webservices.scm.ReplicableScmExternalSystemSoapList;
import com.galroto.ce.soap60.webservices.scm.ReplicatedRepositorySoapList;
import com.galroto.ce.soap60.webservices.scm.Repository2SoapDO;
import com.galroto.ce.soap60.webservices.scm.RepositorySoapList;
import com.galroto.gerrit.annotations.MaximumRemoteCallRetry;
import com.galroto.gerrit.annotations.ReconnectInterval;
import com.galroto.gerrit.annotations.TeamForgeExternalSystemId;
import com.galroto.gerrit.annotations.TeamForgeIntegrationUser;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.gerrit.common.auth.AuthException;

import java.rmi.RemoteException;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ScmSoap extends AbstractRemote<IScmAppSoap> {

    /**
     * Adapter name sent to getReplicableScmExternalSystemList2 and also shown in that call's
     * label.
     */
    private static final String GIT_ADAPTER_NAME = "Git";

    /**
     * Injected external system id; getExternalSystem(), getRepositoryListForExternalSystem,
     * getReplicatedRepositoryList and getReplicaListForExternalSystem all send it, so they only
     * ever address this one system.
     */
    private final String extId;
    /**
     * Injected integration user, sent as the user argument of getRepositoryListForExternalSystem
     * and getScmCheckoutCommand.
     */
    private final String integrationUser;

    @Inject
    ScmSoap(ScmSoapPool scmSoap,
            ScmAppEnsurer ensurer,
            TeamForgeSessionIdProvider provider,
            RemoteAccessSynchronizer synchronizer,
            @TeamForgeExternalSystemId String extId,
            @TeamForgeIntegrationUser String integrationUser,
            @MaximumRemoteCallRetry int maxRetryCount) throws AuthException {
        // The pool, session provider, synchronizer, ensurer and retry limit all go to
        // AbstractRemote; only the two ids are kept in this class.
        super(scmSoap, provider, synchronizer, ensurer, maxRetryCount);
        this.extId = extId;
        this.integrationUser = integrationUser;
    }

    public Response<String> getAuthorizedKeyForUser(final String username) {
        // The label spells getAuthorizedKeysForUser, matching the SOAP method rather than this
        // method's name, and the string returned is whatever the server sends for this user.
        return doRemoteCall(new RemoteCallable<IScmAppSoap, String>() {
            @Override
            public String name() {
                return String.format("getAuthorizedKeysForUser(%s)", username);
            }

            @Override
            public String call(IScmAppSoap scmSoap, String sessionId) throws RemoteException {
                return scmSoap.getAuthorizedKeysForUser(sessionId, username);
            }
        });
    }

    public Response<RepositoryDO> getRepositoryDataById(final String repoId) {
        return doRemoteCall(new RemoteCallable<IScmAppSoap, RepositoryDO>() {

            @Override
            public String name() {
                return String.format("getRepositoryDataById(%s)", repoId);
            }

            @Override
            public RepositoryDO call(IScmAppSoap scmSoap, String sessionId) throws RemoteException {
                // Unlike the sibling getters, the SOAP result is wrapped in RepositoryDO before it
                // goes back to doRemoteCall, so callers get the plugin's own type.
                return new RepositoryDO(scmSoap.getRepositoryDataById(sessionId, repoId));
            }

        });
    }

    public Response<Repository2SoapDO> getRepository2DataById(final String repoId) {
        return doRemoteCall(new RemoteCallable<IScmAppSoap, Repository2SoapDO>() {
            @Override
            public String name() {
                return String.format("getRepository2DataById(%s)", repoId);
            }

            @Override
            public Repository2SoapDO call(IScmAppSoap scmSoap, String sessionId) throws RemoteException {
                // Returns the raw Repository2SoapDO, the same type setRepositoryData takes, so a
                // read-modify-write of repository data goes through this getter.
                return scmSoap.getRepository2DataById(sessionId, repoId);
            }

        });
    }

    public Response<Void> setRepositoryData(final Repository2SoapDO repositoryData) {
        return doRemoteCall(new RemoteCallable<IScmAppSoap, Void>() {
            @Override
            public String name() {
                // repositoryData is dereferenced whenever the label is built, so the label shows
                // the id of the repository being written.
                return String.format("setRepositoryDataById(%s)", repositoryData.getId());
            }

            @Override
            public Void call(IScmAppSoap service, String sessionId) throws RemoteException {
                service.setRepositoryData(sessionId, repositoryData);
                // Void has no instances, so null is the only value this callable can return.
                return null;
            }

        });
    }


    public Response<RepositorySoapList> getRepositoryListForExternalSystem() {
        return doRemoteCall(new RemoteCallable<IScmAppSoap, RepositorySoapList>() {
            @Override
            public String name() {
                return "getRepositoryListForExternalSystem()";
            }

            @Override
            public RepositorySoapList call(IScmAppSoap scmSoap, String sessionId) throws RemoteException {
                // Scoped by extId and integrationUser rather than by project; compare
                // getRepositoryListForProject, which sends only the project id.
                return scmSoap.getRepositoryListForExternalSystem(sessionId, extId, integrationUser);
            }

        });
    }

    public Response<RepositorySoapList> getRepositoryListForProject(final String projectId) {
        return doRemoteCall(new RemoteCallable<IScmAppSoap, RepositorySoapList>() {
            @Override
            public String name() {
                return String.format("getRepositoryListForProject(%s)", projectId);
            }

            @Override
            public RepositorySoapList call(IScmAppSoap scmSoap, String sessionId) throws RemoteException {
                // The SOAP method called is getRepositoryList; only the label carries the
                // ForProject wording.
                return scmSoap.getRepositoryList(sessionId, projectId);
            }
        });
    }

    public Response<ExternalSystemSoapDO> getExternalSystem() {
        // Convenience overload that fills in the injected extId.
        return getExternalSystem(extId);
    }

    public Response<ExternalSystemSoapDO> getExternalSystem(final String extSystemId) {
        return doRemoteCall(new RemoteCallable<IScmAppSoap, ExternalSystemSoapDO>() {
            @Override
            public String name() {
                return String.format("getExternalSystem(%s)", extSystemId);
            }

            @Override
            public ExternalSystemSoapDO call(IScmAppSoap scmSoap, String sessionId) throws RemoteException {
                return scmSoap.getExternalSystem(sessionId, extSystemId);
            }
        });
    }

    public Response<Void> setExternalSystemData(final ExternalSystemSoapDO data) {
        return doRemoteCall(new RemoteCallable<IScmAppSoap, Void>() {
            @Override
            public String name() {
                // The label embeds data through its toString, so its text depends on
                // ExternalSystemSoapDO.
                return String.format("setExternalSystemData(%s)", data);
            }

            @Override
            public Void call(IScmAppSoap service, String sessionId) throws RemoteException {
                service.setExternalSystemData(sessionId, data);
                return null;
            }

        });
    }

    public Response<ReplicatedRepositorySoapList> getReplicatedRepositoryList() {
        return doRemoteCall(new RemoteCallable<IScmAppSoap, ReplicatedRepositorySoapList>() {
            @Override
            public String name() {
                return String.format("getReplicatedRepositoryList(%s)", extId);
            }

            @Override
            public ReplicatedRepositorySoapList call(IScmAppSoap service, String sessionId) throws RemoteException {
                return service.getReplicatedRepositoryList(sessionId, extId);
            }
        });
    }

    public Response<ReplicaServerSoapList> getReplicaListForExternalSystem() {
        return doRemoteCall(new RemoteCallable<IScmAppSoap, ReplicaServerSoapList>() {
            @Override
            public String name() {
                return String.format("getReplicaListForExternalSystem(%s, true)", extId);
            }

            @Override
            public ReplicaServerSoapList call(IScmAppSoap service, String sessionId) throws RemoteException {
                // The trailing true is sent unchanged and is also written into the label, so the
                // label records which form of the call was made.
                return service.getReplicaListForExternalSystem(sessionId, extId, true);
            }
        });
    }

    /**
     * Addressed by a caller-supplied replica id rather than extId; getReplicaData and
     * setReplicaData below work the same way.
     */
    public Response<ReplicaRepositorySoapList> getReplicaRepositoryList(final String replicaId) {
        return doRemoteCall(new RemoteCallable<IScmAppSoap, ReplicaRepositorySoapList>() {
            @Override
            public String name() {
                return String.format("getReplicaRepositoryList(%s)", replicaId);
            }

            @Override
            public ReplicaRepositorySoapList call(IScmAppSoap service, String sessionId) throws RemoteException {
                return service.getReplicaRepositoryList(sessionId, replicaId);
            }
        });
    }

    public Response<ReplicaDataSoapDO> getReplicaData(final String replicaId) {
        return doRemoteCall(new RemoteCallable<IScmAppSoap, ReplicaDataSoapDO>() {
            @Override
            public String name() {
                return String.format("getReplicaData(%s)", replicaId);
            }

            @Override
            public ReplicaDataSoapDO call(IScmAppSoap service, String sessionId) throws RemoteException {
                return service.getReplicaData(sessionId, replicaId);
            }
        });
    }

    public Response<Void> setReplicaData(final ReplicaDataSoapDO replicaData) {
        return doRemoteCall(new RemoteCallable<IScmAppSoap, Void>() {
            @Override
            public String name() {
                // The label reads replicaData.getId(), so it names the replica being written.
                return String.format("setReplicaData(%s)", replicaData.getId());
            }

            @Override
            public Void call(IScmAppSoap service, String sessionId) throws RemoteException {
                service.setReplicaData(sessionId, replicaData);
                return null;
            }
        });
    }

    public Optional<Boolean> isReplicationExtendedApiAvailable() {
        // The list itself is never returned; only the Response goes to getVersionDiscoveryResult,
        // paired with the version string 8.1, to produce the Optional<Boolean>.
        Response<ReplicableScmExternalSystemSoapList> response = doRemoteCall(new RemoteCallable<IScmAppSoap, ReplicableScmExternalSystemSoapList>() {
            @Override
            public String name() {
                return String.format("getReplicableScmExternalSystemList2(%s)", GIT_ADAPTER_NAME);
            }

            @Override
            public ReplicableScmExternalSystemSoapList call(IScmAppSoap service, String sessionId) throws RemoteException {
                return service.getReplicableScmExternalSystemList2(sessionId, GIT_ADAPTER_NAME);
            }

            @Override
            Predicate<String> ignoreErrorsPredicate() {
                // Overrides the callable's default with a predicate that matches nothing, so no
                // error message is treated as ignorable for this probe, whatever the default
                // accepts.
                return Predicates.alwaysFalse();
            }
        });
        return getVersionDiscoveryResult(response, "8.1");
    }

    public Response<String> getScmCheckoutCommand(final String repositoryId) {
        return doRemoteCall(new RemoteCallable<IScmAppSoap, String>() {
            @Override
            public String name() {
                return String.format("getScmCheckoutCommand(%s)", repositoryId);
            }

            @Override
            public String call(IScmAppSoap scmSoap, String sessionId) throws RemoteException {
                // The user argument is the integration user, not a per-request user.
                return scmSoap.getSCMCheckoutCommand(sessionId, repositoryId, integrationUser);
            }

        });
    }

    /**
     * Connection probe for the SCM service; SoapAppConnectionEnsurer.ensure keys its shared-state
     * entry on the simple class name, so renaming this class means the entry stored under the old
     * name is no longer found.
     */
    private static class ScmAppEnsurer extends SoapAppConnectionEnsurer<IScmAppSoap, String> {

        @Inject
        ScmAppEnsurer(SharedTeamForgeStatus sharedStatus,
                      TeamForgeSessionIdProvider provider,
                      RemoteAccessSynchronizer synchronizer,
                      @ReconnectInterval long reconnectInterval) {
            super(sharedStatus, provider, synchronizer, reconnectInterval);
        }

        @Override
        public String call(IScmAppSoap scmSoap, String sessionId) throws RemoteException {
            // getAuthorizedKeys serves as the probe: any payload, or a missing-object error,
            // counts as proof that the service answers, and the keys themselves are discarded.
            return scmSoap.getAuthorizedKeys(sessionId);

        }

        @Override
        public String name() {
            // This label appears in the ensurer's log lines about connecting and retrying.
            return "ScmSoap App ensurer (uses getAuthorizedKeys() call to ensure connection)";
        }

        @Override
        public boolean requireSession() {
            // True makes verifyResponse log in through TeamForgeSessionIdProvider before each
            // probe, since getAuthorizedKeys takes a session id.
            return true;
        }
    }
}
