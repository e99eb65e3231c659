/*
 * Provides four SCM lookups: a user's authorized keys, a repository by id in two forms, and the
 * repository list for the configured external system. Each method hands doRemoteCall an anonymous
 * RemoteCallable whose call(sessionId) forwards to the IScmAppSoap stub. Results and remote errors
 * both come back in a Response. The external system id and integration user are fixed at
 * construction and used only by getRepositoryListForExternalSystem.
 */
package com.galroto.gerrit.teamforge;

import com.galroto.ce.soap60.webservices.scm.IScmAppSoap;
import com.galroto.ce.soap60.webservices.scm.Repository2SoapDO;
import com.galroto.ce.soap60.webservices.scm.RepositorySoapList;
import com.galroto.gerrit.annotations.MaximumRemoteCallRetry;
import com.galroto.gerrit.annotations.TeamForgeExternalSystemId;
import com.galroto.gerrit.annotations.TeamForgeIntegrationUser;
import com.google.gerrit.common.auth.AuthException;

import java.rmi.RemoteException;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Wrapper around the TeamForge SCM SOAP API that runs each call
 * through {@link AbstractRemote} with the integration session id.
 */
@Singleton
public class ScmSoap extends AbstractRemote {

    private final String extId;
    private final IScmAppSoap scmSoap;
    private final String integrationUser;

    @Inject
    ScmSoap(IScmAppSoap scmSoap, 
            TeamForgeSessionIdProvider provider,
            RemoteAccessSynchronizer synchronizwer,
            @TeamForgeExternalSystemId String extId, 
            @TeamForgeIntegrationUser String integrationUser,
            @MaximumRemoteCallRetry int maxRetryCount) throws AuthException {
        super(provider, synchronizwer, maxRetryCount);
        this.extId = extId;
        this.scmSoap = scmSoap;
        this.integrationUser = integrationUser;
    }

    /**
     * username is final so the callable can capture it; the result is the key text exactly as the
     * stub returns it.
     */
    public Response<String> getAuthorizedKeyForUser(final String username) {
        return doRemoteCall(new RemoteCallable<String>() { public String name() {
            return String.format("getAuthorizedKeysForUser(%s)", username); 
        }

        public String call(String sessionId) throws RemoteException {
            return scmSoap.getAuthorizedKeysForUser(sessionId, username);
        }});
    }

    /**
     * The stub's record is wrapped in a RepositoryDO inside call(), so the Response carries the
     * view type rather than the raw SOAP object.
     */
    public Response<RepositoryDO> getRepositoryDataById(final String repoId) {
        return doRemoteCall(new RemoteCallable<RepositoryDO>() { public String name() {
            return String.format("getRepositoryDataById(%s)", repoId); 
        }
        public RepositoryDO call(String sessionId) throws RemoteException {
            return new RepositoryDO(scmSoap.getRepositoryDataById(sessionId, repoId));
        }});
    }

    /**
     * Returns the raw Repository2SoapDO without wrapping.
     */
    public Response<Repository2SoapDO> getRepository2DataById(final String repoId) {
        return doRemoteCall(new RemoteCallable<Repository2SoapDO>() { public String name() {
            return String.format("gerRepository2DataById(%s)", repoId); 
        }
        public Repository2SoapDO call(String sessionId) throws RemoteException {
            return scmSoap.getRepository2DataById(sessionId, repoId);
        }});
    }

    /**
     * Needs no argument from the caller: the system id and integration user stored at construction
     * identify what to list.
     */
    public Response<RepositorySoapList> getRepositoryListForExternalSystem() {
        return doRemoteCall(new RemoteCallable<RepositorySoapList>() { public String name() {
            return "getRepositoryListForExternalSystem()"; 
        }
        public RepositorySoapList call(String sessionId) throws RemoteException {
            return scmSoap.getRepositoryListForExternalSystem(sessionId, extId, integrationUser);
        }});
    }
}
