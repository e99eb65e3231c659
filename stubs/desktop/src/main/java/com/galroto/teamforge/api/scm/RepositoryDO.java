/*
 * Stand-in for the maker's desktop product (com.galroto.teamforge.api): a TeamForge repository's
 * data (as the SDK's RepositorySoapDO has it), its parameters and the adapter of its external system.
 */
package com.galroto.teamforge.api.scm;

import com.galroto.ce.soap60.webservices.scm.RepositorySoapDO;

import java.util.LinkedHashMap;
import java.util.Map;

public class RepositoryDO {

	private final RepositorySoapDO data;

	private String scmAdapterName;

	private final Map<String, String> params = new LinkedHashMap<String, String>();

	public RepositoryDO(RepositorySoapDO data) {
		this.data = data;
	}

	public String getId() {
		return data.getId();
	}

	public String getProjectId() {
		return data.getProjectId();
	}

	public String getSystemId() {
		return data.getSystemId();
	}

	public String getPath() {
		return data.getPath();
	}

	public String getTitle() {
		return data.getTitle();
	}

	public String getRepositoryDirectory() {
		return data.getRepositoryDirectory();
	}

	public String getScmAdapterName() {
		return scmAdapterName;
	}

	public void setScmAdapterName(String scmAdapterName) {
		this.scmAdapterName = scmAdapterName;
	}

	/**
	 * Whether commits to the repository must name an artifact ("[artf...]").
	 */
	public boolean getIdRequiredOnCommit() {
		return data.getIdRequiredOnCommit();
	}

	/**
	 * The value of the repository parameter, or null.
	 */
	public String getParamValue(String name) {
		return params.get(name);
	}

	public void setParamValue(String name, String value) {
		params.put(name, value);
	}

	public Map<String, String> getParams() {
		return params;
	}

}
