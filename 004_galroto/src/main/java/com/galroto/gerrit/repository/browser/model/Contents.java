/*
 * Serializable listing response. It holds the requested refspec and path, a commit string, the
 * Path entries found, and related commits, tagged "contents". Null properties are left out of
 * JSON.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement()
@XmlType(propOrder =
   {"requestedRefspecAndPath",
	"commit",
    "paths",
    "commits",
    "_type"
    })
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Contents {
	private ParsedPath requestedRefspecAndPath;
    private String commit;
    private List<Path> paths;
    private List<Commit> commits;
    private String _type;
    public final static String TYPE = "contents";
    public Contents() {
    	// Each new instance is tagged with TYPE unless set_type replaces it later.
    	this.set_type(TYPE);
    }
	public ParsedPath getRequestedRefspecAndPath() {
		return requestedRefspecAndPath;
	}
	public void setRequestedRefspecAndPath(ParsedPath requestedRefspecAndPath) {
		this.requestedRefspecAndPath = requestedRefspecAndPath;
	}
    public String getCommit() {
		return commit;
	}
	public void setCommit(String commit) {
		this.commit = commit;
	}
	public List<Path> getPaths() {
		return paths;
	}
	public void setPaths(List<Path> paths) {
		this.paths = paths;
	}
	// Because of lazy creation, a serialized Contents always has a commits array, empty if nothing
	// was added, and addCommit needs no prior setup.
	public List<Commit> getCommits() {
		if (commits == null) {
			commits = new ArrayList<Commit>();
		}
		return commits;
	}
	public void addCommit(Commit c) {
		this.getCommits().add(c);
	}
	// Storing null is allowed; the next getCommits call starts a new empty list.
	public void setCommits(List<Commit> commits) {
		this.commits = commits;
	}
	public String get_type() {
		return _type;
	}
	public void set_type(String _type) {
		this._type = _type;
	}
}
