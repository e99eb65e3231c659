/*
 * Serializable page of commit history. It holds the requested refspec and path, the resolved path,
 * an optional branch divergence, the commits, and any renames the path went through, tagged
 * "collection". Nothing here is created lazily, so each list, path and link stays null, and is
 * left out of JSON, until set.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement()
@XmlType(propOrder =
{
	"requestedRefspecAndPath",
    "path",
    "divergence",
    "commits", 
    "pathRenames",
    "_type",
    "_links"
})
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Commits {
	private ParsedPath requestedRefspecAndPath;
	private Path path;
	private BranchDivergence divergence;
	private List<Commit> commits;
	// Uses the same PathRename list type that CommitsWithPath holds next to its RevCommits.
	private List<PathRename> pathRenames;
    private String _type;
    private Links _links;

	public final static String TYPE = "collection";
    
    public Commits() {
    	this.set_type(TYPE);
    }
	public ParsedPath getRequestedRefspecAndPath() {
		return requestedRefspecAndPath;
	}
	public void setRequestedRefspecAndPath(ParsedPath requestedRefspecAndPath) {
		this.requestedRefspecAndPath = requestedRefspecAndPath;
	}
	public Path getPath() {
		return path;
	}
	public void setPath(Path path) {
		this.path = path;
	}
	public BranchDivergence getDivergence() {
		return divergence;
	}
	public void setDivergence(BranchDivergence divergence) {
		this.divergence = divergence;
	}
	public List<Commit> getCommits() {
		return commits;
	}
	public void setCommits(List<Commit> commits) {
		this.commits = commits;
	}
	public List<PathRename> getPathRenames() {
		return pathRenames;
	}
	public void setPathRenames(List<PathRename> pathRenames) {
		this.pathRenames = pathRenames;
	}
	public String get_type() {
		return _type;
	}
	public void set_type(String _type) {
		this._type = _type;
	}
	// Returns null until set_links is called, unlike Commit.get_links, which creates Links on
	// demand.
	public Links get_links() {
		return _links;
	}
	public void set_links(Links _links) {
		this._links = _links;
	}
}
