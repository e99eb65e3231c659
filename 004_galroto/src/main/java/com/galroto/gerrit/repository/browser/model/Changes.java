/*
 * Serializable collection of changes tagged "collection", with optional links and a username. Null
 * fields are left out of JSON.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement()
@XmlType(propOrder =
    {
    "changes", 
	"_type",
	"_links",
	"username"
    })
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Changes {
    // Declared first, but propOrder places username last in XML output.
    private String username;
    private List<Change> changes;
    private String _type;
    private Links _links;
    public final static String TYPE = "collection";
    public Changes() {
    	this.set_type(TYPE);	
    }

    public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public List<Change> getChanges() {
        return changes;
    }
    public void setChanges(List<Change> changes) {
        this.changes = changes;
    }
	public String get_type() {
		return _type;
	}
	public void set_type(String _type) {
		this._type = _type;
	}
	// Unlike Commit and Branch, this getter creates nothing on demand. It returns null until
	// set_links is called, so callers adding links must set a Links object first.
	public Links get_links() {
		return _links;
	}
	public void set_links(Links _links) {
		this._links = _links;
	}
}
