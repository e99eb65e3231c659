/*
 * Serializable repository summary holding a name, the type tag "repository" and optional links.
 * The name is either set directly or derived from a JGit repository's git directory.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType (propOrder={"name", "_type", "_links"})
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Repository {
	private String name;
	private String _type;
	private Links _links;
	
	public static final String TYPE = "repository";
	
	public Repository(){
		set_type("repository");
	}

	// Uses the git directory's own name unless that name is ".git", in which case it takes the
	// parent folder's name. For example, "/srv/project.git" gives "project.git", while
	// "/home/u/project/.git" gives "project". With no directory, name stays null.
	public Repository(org.eclipse.jgit.lib.Repository repository){
		this();
		if (repository.getDirectory() != null && !(".git".equals(repository.getDirectory().getName()))) {
			this.name = repository.getDirectory().getName();
		} else if (repository.getDirectory() != null) {
			this.name = repository.getDirectory().getParentFile().getName();
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public String get_type() {
		return _type;
	}

	public void set_type(String _type) {
		this._type = _type;
	}

	public Links get_links() {
		return _links;
	}

	public void set_links(Links _links) {
		this._links = _links;
	}
}
