/*
 * Stand-in for the maker's desktop product (com.galroto.ee): the SCM part of the TeamForge
 * connection, over the stand-in SDK's ScmApp service.
 */
package com.galroto.ee.webclient;

import com.galroto.ce.soap60.types.SoapNamedValues;
import com.galroto.ce.soap60.webservices.scm.ExternalSystemSoapDO;
import com.galroto.ce.soap60.webservices.scm.IScmAppSoap;
import com.galroto.ce.soap60.webservices.scm.Repository2SoapDO;
import com.galroto.ce.soap60.webservices.scm.RepositoryParameter2SoapDO;
import com.galroto.ce.soap60.webservices.scm.RepositorySoapDO;
import com.galroto.ce.soap60.webservices.scm.RepositorySoapRow;
import com.galroto.teamforge.api.scm.RepositoryDO;
import com.galroto.teamforge.api.scm.RepositoryList;
import com.galroto.teamforge.api.scm.RepositoryRow;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

public class ScmClient {

	private final TeamForgeConnection connection;

	private final IScmAppSoap scm;

	ScmClient(TeamForgeConnection connection, IScmAppSoap scm) {
		this.connection = connection;
		this.scm = scm;
	}

	public RepositoryList getRepositoryList(final String projectId) throws RemoteException {
		RepositorySoapRow[] rows = connection.call(session -> scm.getRepositoryList(session, projectId)).getDataRows();
		RepositoryRow[] result = new RepositoryRow[rows == null ? 0 : rows.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = new RepositoryRow(rows[i].getId(), rows[i].getPath(), rows[i].getTitle());
		}
		return new RepositoryList(result);
	}

	/**
	 * The repository, its parameters and its external system's adapter.
	 */
	public RepositoryDO getRepositoryData(final String repositoryId) throws RemoteException {
		RepositorySoapDO data = connection.call(session -> scm.getRepositoryDataById(session, repositoryId));
		Repository2SoapDO data2 = connection.call(session -> scm.getRepository2DataById(session, repositoryId));
		RepositoryDO repositoryDO = new RepositoryDO(data);
		if (data2.getParameters() != null) {
			for (RepositoryParameter2SoapDO parameter : data2.getParameters()) {
				repositoryDO.setParamValue(parameter.getParamKey(), parameter.getParamValue());
			}
		}
		if (data.getSystemId() != null) {
			repositoryDO.setScmAdapterName(getExternalSystem(data.getSystemId()).getAdapterType());
		}
		return repositoryDO;
	}

	/**
	 * Stores the repository's parameters (its category, say).
	 */
	public void setRepositoryData(RepositoryDO repositoryDO) throws RemoteException {
		final Repository2SoapDO data = connection.call(session -> scm.getRepository2DataById(session, repositoryDO.getId()));
		RepositoryParameter2SoapDO[] parameters = new RepositoryParameter2SoapDO[repositoryDO.getParams().size()];
		int i = 0;
		for (Map.Entry<String, String> param : repositoryDO.getParams().entrySet()) {
			parameters[i] = new RepositoryParameter2SoapDO();
			parameters[i].setParamKey(param.getKey());
			parameters[i++].setParamValue(param.getValue());
		}
		data.setParameters(parameters);
		connection.call(session -> {
			scm.setRepositoryData(session, data);
			return null;
		});
	}

	private ExternalSystemSoapDO getExternalSystem(final String systemId) throws RemoteException {
		return connection.call(session -> scm.getExternalSystem(session, systemId));
	}

	/**
	 * The adapter parameters of the external system (PublicKey, ScmViewerUrl, ...).
	 */
	public Map<String, String> getAdapterParams(String systemId) throws RemoteException {
		Map<String, String> params = new HashMap<String, String>();
		SoapNamedValues values = getExternalSystem(systemId).getAdapterParams();
		if (values != null && values.getNames() != null) {
			for (int i = 0; i < values.getNames().length; i++) {
				params.put(values.getNames()[i], values.getValues()[i]);
			}
		}
		return params;
	}

}
