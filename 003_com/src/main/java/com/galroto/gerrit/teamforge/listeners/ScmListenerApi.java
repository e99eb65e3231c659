/*
 * Connects to the SCM listener SOAP service of a TeamForge server and exposes a few of its
 * operations with simpler signatures. The constructor probes the server's WSDL through an
 * HttpClient backed by a connection pool that all instances share, and only on HTTP 200 points the
 * service locator at the endpoint. connect must therefore finish before any other method uses
 * scmListener. After that, each call builds a fresh request key from the shared secret, and the
 * role queries pass the configured external system id and turn null arrays into empty lists.
 */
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

public class ScmListenerApi {
    private final ScmListenerServiceLocator scmServiceLocator;
    /**
     * Assigned in connect rather than the constructor, so calling connect again points every later
     * call at the new endpoint.
     */
    private ScmListener scmListener;

    private static final String CTF61_SOAP_PREFIX = "/ce-soap";
    private static final String CTF_SCM_LISTNER_SUFFIX = "/services/ScmListener";
    final String scmSharedSecret;
    private final Logger log = Logger.getLogger(ScmListenerApi.class);
    private final HttpClient client;
    /**
     * Static, so the HttpClient of every instance shares one multi-threaded connection pool.
     */
    private static HttpConnectionManager clientConnectionManager = new MultiThreadedHttpConnectionManager();
    private final String externalSystemId;
    
    public ScmListenerApi(String ctfUrl, String scmSharedSecret, String externalSystemId) throws ServiceException {
    	// Initialize service locator
        this.scmServiceLocator = new ScmListenerServiceLocator();
        // A null secret is replaced by a fixed default string, so createScmRequestKey never
        // receives null.
        this.scmSharedSecret = 
        		(null == scmSharedSecret ? "<scm-shared-secret>" : scmSharedSecret);
        this.externalSystemId = externalSystemId;
        this.client = new HttpClient();
        this.client.setHttpConnectionManager(clientConnectionManager);
        // Must run after the client is set up, since the WSDL probe in getHttpStatusCode uses it.
        connect(ctfUrl);
    }

    void connect(String ctfUrl) throws ServiceException {
    	try {
	    	String scmListenerUrl = getScmListenerUrl(ctfUrl);
	    	this.scmServiceLocator.setScmListenerEndpointAddress(scmListenerUrl);
	    	scmListener = scmServiceLocator.getScmListener();
	    	log.debug("ScmListenerApi CREATED: ScmListenerSOAP=" + scmListenerUrl);
    	} catch (IOException ioe) {
    		String message = "Cannot create ScmListenerApi";
    		log.error(message, ioe);
    		// A failed probe reaches callers of the constructor as a ServiceException that carries
    		// the IOException.
    		throw new ServiceException(message, ioe);
    	}
    }
    
    private String getScmListenerUrl(String ctfUrl) throws IOException {
        return getListenerUrl(ctfUrl, CTF_SCM_LISTNER_SUFFIX);
    }
    
    private String getListenerUrl(String ctfUrl, String serviceSuffix) throws IOException {
    	IOException exception = null;
    	try {
	        // For a ctfUrl X and the ScmListener suffix, this probes
	        // X/ce-soap/services/ScmListener?wsdl and, on status 200, returns
	        // X/ce-soap/services/ScmListener without the query.
	        if (HttpStatus.SC_OK == getHttpStatusCode(ctfUrl + CTF61_SOAP_PREFIX +
	                        serviceSuffix + "?wsdl")) {
	            return ctfUrl + CTF61_SOAP_PREFIX + serviceSuffix;
	        }
    	} catch (IOException ioe) {
    		log.error("Cannot contact " + ctfUrl + " for service " + serviceSuffix);
    		exception = ioe;
    	}
        // Reached for any status other than 200, with a null cause, or after an IOException, which
        // becomes the cause.
        throw new IOException("Cannot locate a valid SOAP Service at " + ctfUrl + " with suffix " + serviceSuffix, exception);
    }
    
    private int getHttpStatusCode(String string) throws HttpException, IOException {
        this.log.debug("Checking connectivity to URL " + string);
        // Starts at 0 so the finally block logs 0 when executeMethod throws before a status is
        // read.
        int status = 0;
        GetMethod method = new GetMethod(string);
        try {
            this.client.executeMethod(method);
            status = method.getStatusCode();
            return status;
        } finally {
            this.log.debug("HTTP Status = " + status);
            // Releasing hands the connection back to the shared pool whether the request succeeded
            // or failed.
            if (null != method)
                method.releaseConnection();
        }
    }


    public String createCommit(String systemId, String scmDir,
            String authorUsername, String commitComment, final String[] files,
            final String[] versions, final String[] operations,
            final String[] refFilenames, final String[] refVersions,
            final String diff) throws RemoteException {
        final String reqKey = createScmRequestKey();
        // Argument order differs from this method's own: the author comes before systemId and
        // scmDir, and files, versions, operations, refFilenames and refVersions fill
        // commitIndexFiles, commits, commitFlags, commitIndexFilesWithParents and commitParents.
        final String commitId = scmListener.createCommit(reqKey, authorUsername, systemId, scmDir, commitComment,
                files, versions, operations, refFilenames, refVersions, diff);
        return commitId;
    }

    private String createScmRequestKey() {
        return DecryptLicenseUtil.createScmRequestKey(this.scmSharedSecret);
    }

    public String isValidCommitMessage(String systemId, String scmDir,
            String authorUsername, String commitComment) throws RemoteException {
            return scmListener.isValidCommitMessage(createScmRequestKey(),
                authorUsername, systemId, scmDir, commitComment);
    }

    public String getUsernameFromSession(String jsCookie) {
        try {
            return scmListener.getUsernameFromSession(jsCookie);
        } catch (Exception e) {
            log.fatal(
                    "Cannot get username from cookie", e);
            return null;
        }
    }

    public String getGitSysId() throws RemoteException {
    	// Only the configured id is used; a null id throws an unchecked exception instead of
    	// querying the server.
    	if (null != this.externalSystemId) {
    		log.debug("Returning SCM adapter ID from configuration: '" + this.externalSystemId + "'");
    		return this.externalSystemId;
    	} else {
    		throw new RuntimeException("Getting Git external system Id from TeamForge is no longer supported");
    	}
    }
    
    public List<String> getUserRoleList(String username) throws RemoteException {
    	// A null response gives an empty list; the list from Arrays.asList is fixed-size, so add
    	// and remove on it throw.
    	String[] response = scmListener.getUserRoleList(createScmRequestKey(), username, externalSystemId);
    	return Arrays.asList(getOrEmpty(response));
    }
    
    public List<String> getUserIndirectRoleList(String username) throws RemoteException {
    	String[] response = scmListener.getUserIndirectRoleList(createScmRequestKey(), username, externalSystemId);
    	return Arrays.asList(getOrEmpty(response));
    }
    
    public List<String> getUserAllRoleAndGroupList(String username) throws RemoteException {
    	String[] response = scmListener.getUserAllRoleAndGroupList(createScmRequestKey(), username, externalSystemId);
    	return Arrays.asList(getOrEmpty(response));
    }

	private String[] getOrEmpty(String[] input) {
		// The empty array is created on every call, even when input is non-null, because the
		// argument to or is evaluated first.
		return Optional.fromNullable(input).or(new String[0]);
	}
    
}
