/*
 * Client-side proxy that turns each interface method into one remote SOAP invocation through an
 * Apache Axis Call. Every method takes the same path: it collects its arguments in declaration
 * order into a list, passing each non-null String through replaceAll with the pattern shown and
 * any other value as is. It then asks the inherited getServiceCall for a Call, registers type
 * mappings for the bean classes that cross the wire where there are any, and invokes. The result
 * is cast to the declared return type, or dropped for void methods. Methods do not depend on each
 * other and can be called in any order.
 */
package com.galroto.ce.soap60.webservices.scm;

import com.galroto.ce.soap60.types.SoapFilter;
import com.galroto.ce.soap60.types.SoapNamedValues;
import com.galroto.ce.soap60.webservices.ClientSoapStub;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import org.apache.axis.client.Call;

/**
 * Implements IScmAppSoap by sending every call to the SOAP server whose address the constructor
 * receives; this class adds no fields, so any per-connection state lives in ClientSoapStub.
 */
public class ScmAppSoapStub extends ClientSoapStub implements IScmAppSoap {
	/**
	 * Only forwards the URL to the superclass; nothing is checked or stored here.
	 */
	public ScmAppSoapStub(String soapServerUrl) {
		super(soapServerUrl);
	}

	/**
	 * The raw List and its add calls raise unchecked warnings, which this annotation silences; the
	 * same pattern repeats on every method below.
	 */
	@SuppressWarnings("unchecked") 
	public RepositorySoapList getRepositoryList(String sessionId, String projectId)
			throws java.rmi.RemoteException {
		// Arguments are positional: invoke sends the array in list order, so the adds must follow
		// the remote operation's parameter order, session first.
		List paramList = new ArrayList();
		// The null check keeps replaceAll from throwing NullPointerException; a null id is sent as
		// a null parameter rather than being rewritten.
		paramList.add((sessionId == null ? sessionId
				: sessionId.replaceAll("", " ")));
		paramList.add((projectId == null ? projectId
				: projectId.replaceAll("", " ")));
		// The Call comes from the inherited getServiceCall, keyed by the string shown; this method
		// only configures and invokes it.
		Call call = this.getServiceCall("");
		// Mappings must be in place before invoke so Axis can deserialize the returned list bean;
		// registering after invoke would leave the response type unknown to the call.
		RepositorySoapList.registerTypeMappings(call);
		// toArray(new Object[0]) yields an Object[] sized to the list, here two elements; a server
		// fault or transport failure surfaces as RemoteException.
		Object soapResult = call.invoke(paramList.toArray(new Object[0]));

		// The cast throws ClassCastException if the response maps to another type; a null response
		// is returned as null.
		return (RepositorySoapList) soapResult;
	}

	/**
	 * Same shape as getRepositoryList but with three string parameters, in the order session,
	 * external system, user name.
	 */
	@SuppressWarnings("unchecked") 
	public RepositorySoapList getRepositoryListForExternalSystem(String sessionId,
			String externalSystemId, String userName) throws java.rmi.RemoteException {
		List paramList = new ArrayList();
		paramList.add((sessionId == null ? sessionId
				: sessionId.replaceAll("", " ")));
		paramList.add((externalSystemId == null ? externalSystemId
				: externalSystemId.replaceAll("", " ")));
		paramList.add((userName == null ? userName
				: userName.replaceAll("", " ")));
		Call call = this.getServiceCall("");
		RepositorySoapList.registerTypeMappings(call);
		Object soapResult = call.invoke(paramList.toArray(new Object[0]));

		return (RepositorySoapList) soapResult;
	}

	@SuppressWarnings("unchecked") 
	public CommitSoapList getCommitList(String sessionId, String repositoryId,
			SoapFilter[] filters) throws java.rmi.RemoteException {
		List paramList = new ArrayList();
		paramList.add((sessionId == null ? sessionId
				: sessionId.replaceAll("", " ")));
		paramList.add((repositoryId == null ? repositoryId
				: repositoryId.replaceAll("", " ")));
		// The filter array is added as one element, not spread, so it fills the third position; a
		// null array is sent as a null parameter.
		paramList.add(filters);
		Call call = this.getServiceCall("");
		// The argument type and the result type both need mappings on the same call, so two
		// registrations precede invoke; dropping the first would leave the filters unserializable.
		SoapFilter.registerTypeMappings(call);
		CommitSoapList.registerTypeMappings(call);
		Object soapResult = call.invoke(paramList.toArray(new Object[0]));

		return (CommitSoapList) soapResult;
	}

	/**
	 * Fetches one commit by id; only the result type needs a mapping since both arguments are
	 * strings.
	 */
	@SuppressWarnings("unchecked") 
	public CommitSoapDO getCommitData(String sessionId, String commitId)
			throws java.rmi.RemoteException {
		List paramList = new ArrayList();
		paramList.add((sessionId == null ? sessionId
				: sessionId.replaceAll("", " ")));
		paramList.add((commitId == null ? commitId
				: commitId.replaceAll("", " ")));
		Call call = (Call) this.getServiceCall("");
		CommitSoapDO.registerTypeMappings(call);
		Object soapResult = call.invoke(paramList.toArray(new Object[0]));

		return (CommitSoapDO) soapResult;
	}

	@SuppressWarnings("unchecked") 
	public Commit2SoapDO getCommitData2(String sessionId, String commitId)
			throws java.rmi.RemoteException {
		List paramList = new ArrayList();
		paramList.add((sessionId == null ? sessionId
				: sessionId.replaceAll("", " ")));
		paramList.add((commitId == null ? commitId
				: commitId.replaceAll("", " ")));
		Call call = (Call) this.getServiceCall("");
		// Registers Commit2SoapDO instead of CommitSoapDO, so the same two arguments produce the
		// second bean form.
		Commit2SoapDO.registerTypeMappings(call);
		Object soapResult = call.invoke(paramList.toArray(new Object[0]));

		return (Commit2SoapDO) soapResult;
	}

	/**
	 * Looks a repository up by external system and directory rather than by id; all three
	 * arguments are strings.
	 */
	@SuppressWarnings("unchecked") 
	public RepositorySoapDO getRepositoryData(String sessionId,
			String externalSystemId, String repositoryDirectory)
			throws java.rmi.RemoteException {
		List paramList = new ArrayList();
		paramList.add((sessionId == null ? sessionId
				: sessionId.replaceAll("", " ")));
		paramList.add((externalSystemId == null ? externalSystemId
				: externalSystemId.replaceAll("", " ")));
		paramList.add((repositoryDirectory == null ? repositoryDirectory
				: repositoryDirectory.replaceAll("", " ")));
		Call call = (Call) this.getServiceCall("");
		RepositorySoapDO.registerTypeMappings(call);
		Object soapResult = call.invoke(paramList.toArray(new Object[0]));

		return (RepositorySoapDO) soapResult;
	}

	/**
	 * Same arguments as getRepositoryData, but the mapping and cast use Repository2SoapDO.
	 */
	@SuppressWarnings("unchecked") 
	public Repository2SoapDO getRepository2Data(String sessionId,
			String externalSystemId, String repositoryDirectory)
			throws java.rmi.RemoteException {
		List paramList = new ArrayList();
		paramList.add((sessionId == null ? sessionId
				: sessionId.replaceAll("", " ")));
		paramList.add((externalSystemId == null ? externalSystemId
				: externalSystemId.replaceAll("", " ")));
		paramList.add((repositoryDirectory == null ? repositoryDirectory
				: repositoryDirectory.replaceAll("", " ")));
		Call call = (Call) this.getServiceCall("");
		Repository2SoapDO.registerTypeMappings(call);
		Object soapResult = call.invoke(paramList.toArray(new Object[0]));

		return (Repository2SoapDO) soapResult;
	}

	/**
	 * Looks the repository up by its id alone, returning the first bean form.
	 */
	@SuppressWarnings("unchecked") 
	public RepositorySoapDO getRepositoryDataById(String sessionId, String repositoryId)
			throws java.rmi.RemoteException {
		List paramList = new ArrayList();
		paramList.add((sessionId == null ? sessionId
				: sessionId.replaceAll("", " ")));
		paramList.add((repositoryId == null ? repositoryId
				: repositoryId.replaceAll("", " ")));
		Call call = (Call) this.getServiceCall("");
		RepositorySoapDO.registerTypeMappings(call);
		Object soapResult = call.invoke(paramList.toArray(new Object[0]));

		return (RepositorySoapDO) soapResult;
	}

	/**
	 * Id lookup returning the second bean form; only the registered mapping and the cast differ
	 * from getRepositoryDataById.
	 */
	@SuppressWarnings("unchecked") 
	public Repository2SoapDO getRepository2DataById(String sessionId, String repositoryId)
			throws java.rmi.RemoteException {
		List paramList = new ArrayList();
		paramList.add((sessionId == null ? sessionId
				: sessionId.replaceAll("", " ")));
		paramList.add((repositoryId == null ? repositoryId
				: repositoryId.replaceAll("", " ")));
		Call call = (Call) this.getServiceCall("");
		Repository2SoapDO.registerTypeMappings(call);
		Object soapResult = call.invoke(paramList.toArray(new Object[0]));

		return (Repository2SoapDO) soapResult;
	}

	@SuppressWarnings("unchecked") 
	public void setRepositoryData(String sessionId, Repository2SoapDO repository)
			throws java.rmi.RemoteException {
		List paramList = new ArrayList();
		paramList.add((sessionId == null ? sessionId
				: sessionId.replaceAll("", " ")));
		// The bean is sent unchanged; only String parameters go through replaceAll.
		paramList.add(repository);
		Call call = (Call) this.getServiceCall("");
		// With nothing returned, this mapping exists to serialize the argument bean.
		Repository2SoapDO.registerTypeMappings(call);
		// The invoke result is discarded; errors still arrive as RemoteException.
		call.invoke(paramList.toArray(new Object[0]));
	}

	/**
	 * Reads replica data by id; the same bean type is later sent back through setReplicaData.
	 */
	@SuppressWarnings("unchecked") 
	public ReplicaDataSoapDO getReplicaData(String sessionId, String replicaId)
			throws java.rmi.RemoteException {
		List paramList = new ArrayList();
		paramList.add((sessionId == null ? sessionId
				: sessionId.replaceAll("", " ")));
		paramList.add((replicaId == null ? replicaId
				: replicaId.replaceAll("", " ")));
		Call call = (Call) this.getServiceCall("");
		ReplicaDataSoapDO.registerTypeMappings(call);
		Object soapResult = call.invoke(paramList.toArray(new Object[0]));

		return (ReplicaDataSoapDO) soapResult;
	}

	@SuppressWarnings("unchecked") 
	public void setReplicaData(String sessionId, ReplicaDataSoapDO replica)
			throws java.rmi.RemoteException {
		List paramList = new ArrayList();
		paramList.add((sessionId == null ? sessionId
				: sessionId.replaceAll("", " ")));
		// The replica bean is passed as is; the mapping below lets Axis serialize it.
		paramList.add(replica);
		Call call = (Call) this.getServiceCall("");
		ReplicaDataSoapDO.registerTypeMappings(call);
		// Nothing is returned, so the call's outcome is known only by whether RemoteException is
		// thrown.
		call.invoke(paramList.toArray(new Object[0]));
	}

	/**
	 * Returns a single string, so no bean mapping is registered.
	 */
	@SuppressWarnings("unchecked") 
	public String getSCMCheckoutCommand(String sessionId, String repositoryId,
			String userName) throws java.rmi.RemoteException {
		List paramList = new ArrayList();
		paramList.add((sessionId == null ? sessionId
				: sessionId.replaceAll("", " ")));
		paramList.add((repositoryId == null ? repositoryId
				: repositoryId.replaceAll("", " ")));
		paramList.add((userName == null ? userName
				: userName.replaceAll("", " ")));
		Call call = (Call) this.getServiceCall("");
		// Relies on the call's default handling of plain strings for the response.
		Object soapResult = call.invoke(paramList.toArray(new Object[0]));

		return (String) soapResult;
	}

	/**
	 * Returns every checkout command for the repository as a list bean.
	 */
	@SuppressWarnings("unchecked") 
	public CheckoutCommandSoapList getSCMCheckoutCommands(String sessionId,
			String repositoryId) throws java.rmi.RemoteException {
		List paramList = new ArrayList();
		paramList.add((sessionId == null ? sessionId
				: sessionId.replaceAll("", " ")));
		paramList.add((repositoryId == null ? repositoryId
				: repositoryId.replaceAll("", " ")));
		Call call = (Call) this.getServiceCall("");
		CheckoutCommandSoapList.registerTypeMappings(call);
		Object soapResult = call.invoke(paramList.toArray(new Object[0]));

		return (CheckoutCommandSoapList) soapResult;
	}

	/**
	 * Adds the replica id as a third string, after session and repository, to narrow the commands
	 * to that replica.
	 */
	@SuppressWarnings("unchecked") 
	public CheckoutCommandSoapList getSCMCheckoutCommandsForReplica(
			String sessionId, String repositoryId, String replicaId)
			throws java.rmi.RemoteException {
		List paramList = new ArrayList();
		paramList.add((sessionId == null ? sessionId
				: sessionId.replaceAll("", " ")));
		paramList.add((repositoryId == null ? repositoryId
				: repositoryId.replaceAll("", " ")));
		paramList.add((replicaId == null ? replicaId
				: replicaId.replaceAll("", " ")));
		Call call = (Call) this.getServiceCall("");
		CheckoutCommandSoapList.registerTypeMappings(call);
		Object soapResult = call.invoke(paramList.toArray(new Object[0]));

		return (CheckoutCommandSoapList) soapResult;
	}

	/**
	 * Nine positional parameters: six strings, two flags and a trailing comment, which must stay
	 * in this order to line up with the remote operation.
	 */
	@SuppressWarnings("unchecked") 
	public RepositorySoapDO createRepository(String sessionId, String projectId,
			String externalSystemId, String repositoryDirectory, String title,
			String description, boolean idRequiredOnCommit,
			boolean hideMonitoringDetails, String comment)
			throws java.rmi.RemoteException {
		List paramList = new ArrayList();
		paramList.add((sessionId == null ? sessionId
				: sessionId.replaceAll("", " ")));
		paramList.add((projectId == null ? projectId
				: projectId.replaceAll("", " ")));
		paramList.add((externalSystemId == null ? externalSystemId
				: externalSystemId.replaceAll("", " ")));
		paramList.add((repositoryDirectory == null ? repositoryDirectory
				: repositoryDirectory.replaceAll("", " ")));
		// Title and description get the same null-guarded replaceAll as the ids.
		paramList.add((title == null ? title : title.replaceAll("", " ")));
		paramList.add((description == null ? description
				: description.replaceAll("", " ")));
		// Primitive booleans are autoboxed to Boolean when added to the raw list; they are never
		// null and skip the replaceAll step.
		paramList.add(idRequiredOnCommit);
		paramList.add(hideMonitoringDetails);
		// The comment goes last, after both flags, making nine elements in all.
		paramList.add((comment == null ? comment : comment.replaceAll("", " ")));
		Call call = (Call) this.getServiceCall("");
		RepositorySoapDO.registerTypeMappings(call);
		Object soapResult = call.invoke(paramList.toArray(new Object[0]));

		return (RepositorySoapDO) soapResult;
	}

	/**
	 * Same first nine parameters as createRepository plus a parameter array in tenth place,
	 * returning the second bean form.
	 */
	@SuppressWarnings("unchecked") 
	public Repository2SoapDO createRepository2(String sessionId, String projectId,
			String externalSystemId, String repositoryDirectory, String title,
			String description, boolean idRequiredOnCommit,
			boolean hideMonitoringDetails, String comment,
			RepositoryParameter2SoapDO[] params) throws java.rmi.RemoteException {
		List paramList = new ArrayList();
		paramList.add((sessionId == null ? sessionId
				: sessionId.replaceAll("", " ")));
		paramList.add((projectId == null ? projectId
				: projectId.replaceAll("", " ")));
		paramList.add((externalSystemId == null ? externalSystemId
				: externalSystemId.replaceAll("", " ")));
		paramList.add((repositoryDirectory == null ? repositoryDirectory
				: repositoryDirectory.replaceAll("", " ")));
		paramList.add((title == null ? title : title.replaceAll("", " ")));
		paramList.add((description == null ? description
				: description.replaceAll("", " ")));
		paramList.add(idRequiredOnCommit);
		paramList.add(hideMonitoringDetails);
		paramList.add((comment == null ? comment : comment.replaceAll("", " ")));
		// The array is added as a single element; a null array is sent as null rather than as an
		// empty list.
		paramList.add(params);
		Call call = (Call) this.getServiceCall("");
		// The argument array's element type and the result type each need a mapping, so both are
		// registered before invoke.
		RepositoryParameter2SoapDO.registerTypeMappings(call);
		Repository2SoapDO.registerTypeMappings(call);
		Object soapResult = call.invoke(paramList.toArray(new Object[0]));

		return (Repository2SoapDO) soapResult;
	}

	/**
	 * Removes the repository by id; no bean crosses the wire, so no mapping is registered.
	 */
	@SuppressWarnings("unchecked") 
	public void deleteRepository(String sessionId, String repositoryId)
			throws java.rmi.RemoteException {
		List paramList = new ArrayList();
		paramList.add((sessionId == null ? sessionId
				: sessionId.replaceAll("", " ")));
		paramList.add((repositoryId == null ? repositoryId
				: repositoryId.replaceAll("", " ")));
		Call call = (Call) this.getServiceCall("");
		// Result ignored; failure is signalled only by RemoteException.
		call.invoke(paramList.toArray(new Object[0]));
	}

	/**
	 * Moves the repository to the project given as the third argument and returns the updated
	 * bean.
	 */
	@SuppressWarnings("unchecked") 
	public RepositorySoapDO moveRepository(String sessionId, String repositoryId,
			String projectId) throws java.rmi.RemoteException {
		List paramList = new ArrayList();
		paramList.add((sessionId == null ? sessionId
				: sessionId.replaceAll("", " ")));
		paramList.add((repositoryId == null ? repositoryId
				: repositoryId.replaceAll("", " ")));
		paramList.add((projectId == null ? projectId
				: projectId.replaceAll("", " ")));
		Call call = (Call) this.getServiceCall("");
		RepositorySoapDO.registerTypeMappings(call);
		Object soapResult = call.invoke(paramList.toArray(new Object[0]));

		return (RepositorySoapDO) soapResult;
	}

	/**
	 * Takes only the session and returns an array of adapter names.
	 */
	@SuppressWarnings("unchecked") 
	public String[] getScmAdapterNames(String sessionId)
			throws java.rmi.RemoteException {
		List paramList = new ArrayList();
		paramList.add((sessionId == null ? sessionId
				: sessionId.replaceAll("", " ")));
		Call call = (Call) this.getServiceCall("");
		Object soapResult = call.invoke(paramList.toArray(new Object[0]));

		// The cast needs the response to arrive as a String[]; any other array type throws
		// ClassCastException.
		return (String[]) soapResult;

	}

	/**
	 * Returns the parameter names for one adapter, paired with their types, inside
	 * SoapNamedValues.
	 */
	@SuppressWarnings("unchecked") 
	public SoapNamedValues getScmAdapterParameterNamesWithType(String sessionId,
			String adapterName) throws java.rmi.RemoteException {
		List paramList = new ArrayList();
		paramList.add((sessionId == null ? sessionId
				: sessionId.replaceAll("", " ")));
		paramList.add((adapterName == null ? adapterName
				: adapterName.replaceAll("", " ")));
		Call call = (Call) this.getServiceCall("");
		// Here the mapping is for the result; in addExternalSystem the same mapping serves the
		// argument.
		SoapNamedValues.registerTypeMappings(call);
		Object soapResult = call.invoke(paramList.toArray(new Object[0]));

		return (SoapNamedValues) soapResult;
	}

	/**
	 * Creates an external system from an adapter type, title, description and parameter set, and
	 * returns a string from the server.
	 */
	@SuppressWarnings("unchecked") 
	public String addExternalSystem(String sessionId, String adapterType, String title,
			String description, SoapNamedValues adapterTypeParameters)
			throws java.rmi.RemoteException {
		List paramList = new ArrayList();
		paramList.add((sessionId == null ? sessionId
				: sessionId.replaceAll("", " ")));
		paramList.add((adapterType == null ? adapterType
				: adapterType.replaceAll("", " ")));
		paramList.add((title == null ? title : title.replaceAll("", " ")));
		paramList.add((description == null ? description
				: description.replaceAll("", " ")));
		// The named values travel as the fifth parameter, unchanged.
		paramList.add(adapterTypeParameters);
		Call call = (Call) this.getServiceCall("");
		SoapNamedValues.registerTypeMappings(call);
		Object soapResult = call.invoke(paramList.toArray(new Object[0]));

		return (String) soapResult;
	}

	/**
	 * Fetches one external system by id; the bean can be edited and sent back through
	 * setExternalSystemData.
	 */
	@SuppressWarnings("unchecked") 
	public ExternalSystemSoapDO getExternalSystem(String sessionId, String systemId)
			throws java.rmi.RemoteException {
		List paramList = new ArrayList();
		paramList.add((sessionId == null ? sessionId
				: sessionId.replaceAll("", " ")));
		paramList.add((systemId == null ? systemId : systemId.replaceAll("", " ")));
		Call call = (Call) this.getServiceCall("");
		ExternalSystemSoapDO.registerTypeMappings(call);
		Object soapResult = call.invoke(paramList.toArray(new Object[0]));

		return (ExternalSystemSoapDO) soapResult;
	}

	/**
	 * Lists external systems for the session; only the session id is sent.
	 */
	@SuppressWarnings("unchecked") 
	public ExternalSystemSoapList getExternalSystemList(String sessionId)
			throws java.rmi.RemoteException {
		List paramList = new ArrayList();
		paramList.add((sessionId == null ? sessionId
				: sessionId.replaceAll("", " ")));
		Call call = (Call) this.getServiceCall("");
		ExternalSystemSoapList.registerTypeMappings(call);
		Object soapResult = call.invoke(paramList.toArray(new Object[0]));

		return (ExternalSystemSoapList) soapResult;
	}

	/**
	 * Sends a full external system bean; only the session id goes through replaceAll.
	 */
	@SuppressWarnings("unchecked") 
	public void setExternalSystemData(String sessionId,
			ExternalSystemSoapDO systemData) throws java.rmi.RemoteException {
		List paramList = new ArrayList();
		paramList.add((sessionId == null ? sessionId
				: sessionId.replaceAll("", " ")));
		paramList.add(systemData);
		Call call = (Call) this.getServiceCall("");
		ExternalSystemSoapDO.registerTypeMappings(call);
		call.invoke(paramList.toArray(new Object[0]));
	}

	/**
	 * Four strings in the order session, revision, external system, repository path; swapping any
	 * two would send values to the wrong remote parameter.
	 */
	@SuppressWarnings("unchecked") 
	public String getCommitId(String sessionId, String revision, String externalSystemId,
			String repoPath) throws java.rmi.RemoteException {
		List paramList = new ArrayList();
		paramList.add((sessionId == null ? sessionId
				: sessionId.replaceAll("", " ")));
		paramList.add((revision == null ? revision : revision.replaceAll("", " ")));
		paramList.add((externalSystemId == null ? externalSystemId
				: externalSystemId.replaceAll("", " ")));
		paramList.add((repoPath == null ? repoPath : repoPath.replaceAll("", " ")));
		Call call = (Call) this.getServiceCall("");
		Object soapResult = call.invoke(paramList.toArray(new Object[0]));

		// The response is cast straight to String with no mapping registered.
		return (String) soapResult;

	}

	/**
	 * Session-only variant; see getReplicableScmExternalSystemList2 for the one filtered by
	 * adapter name.
	 */
	@SuppressWarnings("unchecked") 
	public ReplicableScmExternalSystemSoapList getReplicableScmExternalSystemList(
			String sessionId) throws java.rmi.RemoteException {
		List paramList = new ArrayList();
		paramList.add((sessionId == null ? sessionId
				: sessionId.replaceAll("", " ")));
		Call call = (Call) this.getServiceCall("");
		ReplicableScmExternalSystemSoapList.registerTypeMappings(call);
		Object soapResult = call.invoke(paramList.toArray(new Object[0]));

		return (ReplicableScmExternalSystemSoapList) soapResult;
	}

	/**
	 * Adds the adapter name as a second argument while keeping the same result type and mapping.
	 */
	@SuppressWarnings("unchecked") 
	public ReplicableScmExternalSystemSoapList getReplicableScmExternalSystemList2(
			String sessionId, String adapterName)
			throws java.rmi.RemoteException {
		List paramList = new ArrayList();
		paramList.add((sessionId == null ? sessionId
				: sessionId.replaceAll("", " ")));
		paramList.add((adapterName == null ? adapterName
				: adapterName.replaceAll("", " ")));
		Call call = (Call) this.getServiceCall("");
		ReplicableScmExternalSystemSoapList.registerTypeMappings(call);
		Object soapResult = call.invoke(paramList.toArray(new Object[0]));

		return (ReplicableScmExternalSystemSoapList) soapResult;
	}

	/**
	 * Lists replicas of the repository whose id is given as the master.
	 */
	@SuppressWarnings("unchecked") 
	public ReplicatedRepositorySoapList getReplicatedRepositoryList(String sessionId,
			String masterRepositoryId) throws java.rmi.RemoteException {
		List paramList = new ArrayList();
		paramList.add((sessionId == null ? sessionId
				: sessionId.replaceAll("", " ")));
		paramList.add((masterRepositoryId == null ? masterRepositoryId
				: masterRepositoryId.replaceAll("", " ")));
		Call call = (Call) this.getServiceCall("");
		ReplicatedRepositorySoapList.registerTypeMappings(call);
		Object soapResult = call.invoke(paramList.toArray(new Object[0]));

		return (ReplicatedRepositorySoapList) soapResult;
	}

	/**
	 * The approvedOnly flag is boxed and sent as the third argument after the two strings.
	 */
	@SuppressWarnings("unchecked") 
	public ReplicaServerSoapList getReplicaListForExternalSystem(String sessionId,
			String externalSystemId, boolean approvedOnly)
			throws java.rmi.RemoteException {
		List paramList = new ArrayList();
		paramList.add((sessionId == null ? sessionId
				: sessionId.replaceAll("", " ")));
		paramList.add((externalSystemId == null ? externalSystemId
				: externalSystemId.replaceAll("", " ")));
		paramList.add(approvedOnly);
		Call call = (Call) this.getServiceCall("");
		ReplicaServerSoapList.registerTypeMappings(call);
		Object soapResult = call.invoke(paramList.toArray(new Object[0]));

		return (ReplicaServerSoapList) soapResult;
	}

	/**
	 * Lists the repositories held on one replica, selected by replica id.
	 */
	@SuppressWarnings("unchecked") 
	public ReplicaRepositorySoapList getReplicaRepositoryList(String sessionId,
			String replicaId) throws java.rmi.RemoteException {
		List paramList = new ArrayList();
		paramList.add((sessionId == null ? sessionId
				: sessionId.replaceAll("", " ")));
		paramList.add((replicaId == null ? replicaId
				: replicaId.replaceAll("", " ")));
		Call call = (Call) this.getServiceCall("");
		ReplicaRepositorySoapList.registerTypeMappings(call);
		Object soapResult = call.invoke(paramList.toArray(new Object[0]));

		return (ReplicaRepositorySoapList) soapResult;
	}

	/**
	 * Asks the server to add the repository to the replica; nothing is returned.
	 */
	@SuppressWarnings("unchecked") 
	public void replicateRepository(String sessionId, String repositoryId, String replicaId)
			throws java.rmi.RemoteException {
		List paramList = new ArrayList();
		paramList.add((sessionId == null ? sessionId
				: sessionId.replaceAll("", " ")));
		paramList.add((repositoryId == null ? repositoryId
				: repositoryId.replaceAll("", " ")));
		paramList.add((replicaId == null ? replicaId
				: replicaId.replaceAll("", " ")));
		Call call = (Call) this.getServiceCall("");
		call.invoke(paramList.toArray(new Object[0]));
	}

	/**
	 * Reverse of replicateRepository with the same three arguments in the same order.
	 */
	@SuppressWarnings("unchecked") 
	public void removeRepositoryFromReplica(String sessionId, String repositoryId,
			String replicaId) throws java.rmi.RemoteException {
		List paramList = new ArrayList();
		paramList.add((sessionId == null ? sessionId
				: sessionId.replaceAll("", " ")));
		paramList.add((repositoryId == null ? repositoryId
				: repositoryId.replaceAll("", " ")));
		paramList.add((replicaId == null ? replicaId
				: replicaId.replaceAll("", " ")));
		Call call = (Call) this.getServiceCall("");
		call.invoke(paramList.toArray(new Object[0]));
	}

	/**
	 * Reads the keys text for a named user; the result is a single string.
	 */
	@SuppressWarnings("unchecked") 
	public String getAuthorizedKeysForUser(String sessionId, String username)
			throws java.rmi.RemoteException {
		List paramList = new ArrayList();
		paramList.add((sessionId == null ? sessionId
				: sessionId.replaceAll("", " ")));
		paramList.add((username == null ? username
				: username.replaceAll("", " ")));
		Call call = (Call) this.getServiceCall("");
		Object soapResult = call.invoke(paramList.toArray(new Object[0]));

		return (String) soapResult;
	}

	/**
	 * Session-only variant that sends no user name.
	 */
	@SuppressWarnings("unchecked") 
	public String getAuthorizedKeys(String sessionId) throws java.rmi.RemoteException {
		List paramList = new ArrayList();
		paramList.add((sessionId == null ? sessionId
				: sessionId.replaceAll("", " ")));
		Call call = (Call) this.getServiceCall("");
		Object soapResult = call.invoke(paramList.toArray(new Object[0]));

		return (String) soapResult;
	}

	/**
	 * Sends the keys text as a string, so it too passes through replaceAll when non-null.
	 */
	@SuppressWarnings("unchecked") 
	public void setAuthorizedKeys(String sessionId, String authorizedKeys)
			throws java.rmi.RemoteException {
		List paramList = new ArrayList();
		paramList.add((sessionId == null ? sessionId
				: sessionId.replaceAll("", " ")));
		paramList.add((authorizedKeys == null ? authorizedKeys
				: authorizedKeys.replaceAll("", " ")));
		Call call = (Call) this.getServiceCall("");
		call.invoke(paramList.toArray(new Object[0]));
	}

	/**
	 * Three-argument setter for a named user; the key text follows the user name.
	 */
	@SuppressWarnings("unchecked") 
	public void setAuthorizedKeysForUser(String sessionId, String username,
			String authorizedKeys) throws java.rmi.RemoteException {
		List paramList = new ArrayList();
		paramList.add((sessionId == null ? sessionId
				: sessionId.replaceAll("", " ")));
		paramList.add((username == null ? username
				: username.replaceAll("", " ")));
		paramList.add((authorizedKeys == null ? authorizedKeys
				: authorizedKeys.replaceAll("", " ")));
		Call call = (Call) this.getServiceCall("");
		call.invoke(paramList.toArray(new Object[0]));
	}

	/**
	 * Builds the same three-argument list, in the same order, as setAuthorizedKeysForUser, and
	 * overloads the two-argument setAuthorizedKeys.
	 */
	@SuppressWarnings("unchecked") 
	public void setAuthorizedKeys(String sessionId, String username,
			String authorizedKeys) throws java.rmi.RemoteException {
		List paramList = new ArrayList();
		paramList.add((sessionId == null ? sessionId
				: sessionId.replaceAll("", " ")));
		paramList.add((username == null ? username
				: username.replaceAll("", " ")));
		paramList.add((authorizedKeys == null ? authorizedKeys
				: authorizedKeys.replaceAll("", " ")));
		Call call = (Call) this.getServiceCall("");
		call.invoke(paramList.toArray(new Object[0]));
	}
}
