/*
 * Holds a blame result so it can be serialized to XML and JSON. It carries the requested refspec
 * and path, a commit string, per-line entries, the commits those lines refer to, a MIME-type
 * string and a fixed type tag. Null properties are left out of JSON, and XML elements follow the
 * propOrder list.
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
    "lines",
    "commits",
    "unencodableMimeType",
    "_type"
    })
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Blame {
	private ParsedPath requestedRefspecAndPath;
    private String commit;
    private List<Line> lines;
    private List<Commit> commits;
    private String unencodableMimeType;
    private String _type;
    public final static String TYPE = "blame";
    // Each new instance is tagged with TYPE, so "_type" reads "blame" unless set_type replaces it
    // later.
    public Blame() {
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
	public List<Line> getLines() {
		return lines;
	}
	public void setLines(List<Line> lines) {
		this.lines = lines;
	}
	// Creates an empty list on first access, so this never returns null. Because Jackson reads
	// through this getter, commits is serialized as an empty array rather than omitted.
	public List<Commit> getCommits() {
		if (commits == null) {
			commits = new ArrayList<Commit>();
		}
		return commits;
	}
	// Goes through getCommits so the list exists before the append.
	public void addCommit(Commit c) {
		this.getCommits().add(c);
	}
	// Storing null here is allowed; the next getCommits call starts a fresh empty list.
	public void setCommits(List<Commit> commits) {
		this.commits = commits;
	}
	public String getUnencodableMimeType() {
		return unencodableMimeType;
	}
	public void setUnencodableMimeType(String unencodableMimeType) {
		this.unencodableMimeType = unencodableMimeType;
	}
	public String get_type() {
		return _type;
	}
	public void set_type(String _type) {
		this._type = _type;
	}
}
