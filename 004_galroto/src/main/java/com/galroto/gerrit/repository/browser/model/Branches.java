/*
 * Wraps a list of branches for serialization, tagged "collection". The list stays null until set,
 * and NON_NULL then leaves it out of JSON.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement()
@XmlType(propOrder =
   {"branches", "_type"})
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Branches {
	private List<Branch> branches;
    private String _type;
    public final static String TYPE = "collection";
    public Branches() {
    	this.set_type(TYPE);
    }
	public List<Branch> getBranches() {
		return branches;
	}
	public void setBranches(List<Branch> branches) {
		this.branches = branches;
	}
	public String get_type() {
		return _type;
	}
	public void set_type(String _type) {
		this._type = _type;
	}
}
