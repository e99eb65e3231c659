package com.galroto.gerrit.teamforge.listeners;

import com.google.common.base.Optional;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.List;

import javax.xml.rpc.ServiceException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.log4j.Logger;

/**
 * Wraps the ScmListener SOAP port, adding a fresh request key to each requestKey-based call.
 * Session-based calls pass the caller's session id straight through.
 */
public class ScmListenerApi {

	private ScmListener scmListener;
	private static final String CTF61_SOAP_PREFIX = "/ce-soap";
	private static final String CTF_SCM_LISTNER_SUFFIX = "/services/ScmListener";
	final String scmSharedSecret;
	private final Logger log = Logger.getLogger(ScmListenerApi.class);
	private final HttpClient client;
	/**
	 * Static and multi-threaded, so every instance shares one connection pool.
	 */
	private static HttpConnectionManager clientConnectionManager = new MultiThreadedHttpConnectionManager();
	private final String externalSystemId;

	public ScmListenerApi(String ctfUrl, String scmSharedSecret,
			String externalSystemId) throws ServiceException {
		// A null secret is replaced here, so createScmRequestKey always gets a non-null value.
		this.scmSharedSecret = scmSharedSecret == null ? "SCM_SHARED_SECRET_PLACEHOLDER"
				: scmSharedSecret;
		this.externalSystemId = externalSystemId;
		client = new HttpClient();
		client.setHttpConnectionManager(clientConnectionManager);
		// connect runs inside the constructor. scmServiceLocator is declared at the end of the
		// class but is already set, because field initializers run before the constructor body.
		connect(ctfUrl);
	}

	/**
	 * Probes the WSDL over HTTP before binding the port, so an unreachable server fails here and
	 * not on the first SOAP call.
	 */
	void connect(String ctfUrl) throws ServiceException {
		try {
			String scmListenerUrl = getScmListenerUrl(ctfUrl);
			scmServiceLocator.setScmListenerEndpointAddress(scmListenerUrl);
			scmListener = scmServiceLocator.getScmListener();

			log.debug("ScmListenerApi CREATED: " + "ScmListenerSOAP="
					+ scmListenerUrl);
		} catch (IOException e) {
			String message = "Cannot create ScmListenerApi";
			log.error(message, e);
			// The IOException is wrapped, so callers only see ServiceException.
			throw new ServiceException(message, e);
		}
	}

	private String getScmListenerUrl(String ctfUrl) throws IOException {
		return getListenerUrl(ctfUrl, CTF_SCM_LISTNER_SUFFIX);
	}

	/**
	 * Resolves ctfUrl + "/ce-soap" + serviceSuffix. The probe adds "?wsdl" and the returned
	 * endpoint omits it. Only status 200 is accepted; any other status throws with a null cause.
	 */
	private String getListenerUrl(String ctfUrl, String serviceSuffix)
			throws IOException {
		IOException exception = null;
		try {
			// Get the actual SOAP URL
			int httpStatusCode = getHttpStatusCode(ctfUrl
					+ CTF61_SOAP_PREFIX + serviceSuffix + "?wsdl");
			if (HttpStatus.SC_OK == httpStatusCode) {
				return ctfUrl + CTF61_SOAP_PREFIX + serviceSuffix;
			}
		} catch (IOException e) {
			log.error("Cannot contact " + ctfUrl + " for service "
					+ serviceSuffix);
			exception = e;
		}
		throw new IOException("Cannot locate a valid SOAP Service at " + ctfUrl
				+ " with suffix " + serviceSuffix, exception);
	}

	private int getHttpStatusCode(String url) throws HttpException, IOException {
		log.debug("Checking connectivity to URL " + url);
		GetMethod method = new GetMethod(url);
		// Stays 0 when executeMethod throws, which is what the debug line then logs.
		int status = 0;
		try {
			client.executeMethod(method);
			status = method.getStatusCode();
		} finally {
			log.debug("HTTP Status = " + status);
			// Returns the connection to the shared pool even on failure; without this the pooled
			// connections run out.
			method.releaseConnection();
		}
		return status;
	}

	public String createCommit(String systemId, String scmDir,
			String authorUsername, String commitComment, String[] files,
			String[] versions, String[] operations, String[] refFilenames,
			String[] refVersions, String diff) throws RemoteException {
		// A new key is made for every call and never reused.
		String reqKey = createScmRequestKey();
		// Argument order differs from this method's own, because authorUsername comes first here.
		String commitId = scmListener.createCommit(reqKey, authorUsername,
				systemId, scmDir, commitComment, files, versions, operations,
				refFilenames, refVersions, diff);
		return commitId;
	}

	private String createScmRequestKey() {
		return DecryptLicenseUtil.createScmRequestKey(scmSharedSecret);
	}

	/**
	 * Validates commit comment and files for the SCM implementation.
	 * 
	 * @param systemId
	 * @param scmDir
	 * @param authorUsername
	 * @param commitComment
	 * @return Empty string when valid, or a detailed message otherwise
	 * @throws RemoteException
	 */
	public String isValidCommitMessage(String systemId, String scmDir,
			String authorUsername, String commitComment)
			throws RemoteException {
		return scmListener.isValidCommitMessage(createScmRequestKey(),
				authorUsername, systemId, scmDir, commitComment);
	}

	/**
	 * Returns username associated with web session id given
	 * 
	 * @param jsCookie
	 * @return the username, or null if it cannot be determined
	 */
	public String getUsernameFromSession(String jsCookie) {
		try {
			// Any exception, not only RemoteException, is logged and mapped to null.
			String username = scmListener.getUsernameFromSession(jsCookie);
			return username;
		} catch (Exception e) {
			log.fatal("Cannot get username from session cookie", e);
			return null;
		}
	}

	/**
	 * Returns the SCM adapter ID from configuration.
	 * 
	 * @return The Git entity id in the adapter
	 * @throws RuntimeException
	 *             If the adapter ID is not configured
	 */
	public String getGitSysId() {
		// Never contacts the server; a null configured id always throws.
		if (externalSystemId != null) {
			log.debug("Returning SCM adapter ID from configuration: '"
					+ externalSystemId + "'");
			return externalSystemId;
		} else {
			throw new RuntimeException(
					"Getting Git external system Id from TeamForge is no longer supported");
		}
	}

	/**
	 * Returns list of combined array real role and group entries
	 * 
	 * @param username
	 * @return
	 * @throws RemoteException
	 */
	public List<String> getUserRoleList(String username)
			throws RemoteException {
		String[] response = scmListener.getUserRoleList(createScmRequestKey(),
				username, externalSystemId);
		// A null reply becomes an empty list. Arrays.asList gives a fixed-size list, so callers
		// cannot add to or remove from it.
		return Arrays.asList(getOrEmpty(response));
	}

	/**
	 * Returns list of combined array real role and group entries excluding Site
	 * Admin role
	 */
	public List<String> getUserIndirectRoleList(String username)
			throws RemoteException {

		String[] response = scmListener.getUserIndirectRoleList(
				createScmRequestKey(), username, externalSystemId);
		return Arrays.asList(getOrEmpty(response));
	}

	public List<String> getUserAllRoleAndGroupList(String username)
			throws RemoteException {
		String[] response = scmListener
				.getUserAllRoleAndGroupList(createScmRequestKey(), username,
						externalSystemId);
		return Arrays.asList(getOrEmpty(response));
	}

	public List<String> getUserAllRoleAndGroupListWithSiteWideAndParentProjectRoles(
			String username) throws RemoteException {
		String[] response = scmListener
				.getUserAllRoleAndGroupListWithSiteWideAndParentProjectRoles(
						createScmRequestKey(), username, externalSystemId);
		return Arrays.asList(getOrEmpty(response));
	}

	/**
	 * Get replica queued commands
	 * 
	 * @param userSessionId
	 * @param replicaServerId
	 * @param excludeCommandIds
	 * @return
	 * @throws RemoteException
	 */
	public String[] getReplicaQueuedCommands(String userSessionId,
			String replicaServerId, String[] excludeCommandIds)
			throws RemoteException {
		// Uses the caller's session id, not a request key.
		return scmListener.getReplicaQueuedCommands(userSessionId,
				replicaServerId, excludeCommandIds);
	}

	/**
	 * Upload command result
	 * 
	 * @param replicaServerId
	 * @param commandId
	 * @param succeeded
	 * @throws RemoteException
	 */
	public void uploadCommandResult(String replicaServerId, String commandId,
			boolean succeeded) throws RemoteException {
		// Unlike the other replica calls, this one authenticates with a request key and not a
		// session id.
		scmListener.uploadCommandResult(createScmRequestKey(),
				replicaServerId, commandId, succeeded);
	}

	/**
	 * Notify replication reset
	 * 
	 * @param userSessionId
	 * @param replicaId
	 * @throws RemoteException
	 */
	public void notifyReplicationReset(String userSessionId, String replicaId)
			throws RemoteException {
		scmListener.notifyReplicationReset(userSessionId, replicaId);

	}

	/**
	 * Notify replications started
	 * 
	 * @param userSessionId
	 * @param replicaId
	 * @param repoId
	 * @return
	 * @throws RemoteException
	 */
	public String notifyReplicationStarted(String userSessionId,
			String replicaId, String repoId) throws RemoteException {
		return scmListener.notifyReplicationStarted(userSessionId, replicaId,
				repoId);
	}

	/**
	 * Notify replication completed
	 * 
	 * @param userSessionId
	 * @param replicaId
	 * @param replicationToken
	 * @param succerded
	 * @throws RemoteException
	 */
	public void notifyReplicationCompleted(String userSessionId,
			String replicaId, String replicationToken, boolean succerded)
			throws RemoteException {
		scmListener.notifyReplicationCompleted(userSessionId, replicaId,
				replicationToken, succerded);

	}

	/**
	 * Add external system replica
	 * 
	 * @param userSessionId
	 * @param masterExternalSystemId
	 * @param name
	 * @param description
	 * @param comment
	 * @param hostname
	 * @param consolePort
	 * @param svnPort
	 * @param useSsl
	 * @param viewerContextPath
	 * @return
	 * @throws RemoteException
	 */
	public String addExternalSystemReplica(String userSessionId,
			String masterExternalSystemId, String name, String description,
			String comment, String hostname, int consolePort, int svnPort,
			boolean useSsl, String viewerContextPath) throws RemoteException {
		return scmListener.addExternalSystemReplica(userSessionId,
				masterExternalSystemId, name, description, comment, hostname,
				consolePort, svnPort, useSsl, viewerContextPath);
	}

	/**
	 * Maps a null SOAP array to an empty one so the list wrappers above never return null.
	 */
	private String[] getOrEmpty(String[] input) {
		return Optional.fromNullable(input).or(new String[0]);
	}

	private final ScmListenerServiceLocator scmServiceLocator = new ScmListenerServiceLocator();
}
