package com.galroto.gerrit;

/**
 * Base of the Gerrit connectors: keeps the id and name the extension registry gives them.
 * Subclasses query changes and open them.
 */
public abstract class AbstractGerritConnector implements IGerritConnector {

	private String id;

	private String name;

	public AbstractGerritConnector() {
		super();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
