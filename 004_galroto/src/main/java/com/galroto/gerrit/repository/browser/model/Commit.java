/*
 * Represents a git commit for serialization, built either through setters or from a JGit
 * RevCommit. The RevCommit constructor fills sha, author and committer (with UTC date strings from
 * Utilities) and parent objects linked under baseUrl. In porcelain mode the outer object is a
 * wrapper: message and tree go on a nested non-porcelain Commit, which also gets a tree link and a
 * self link. The outer object keeps neither message nor tree.
 */
package com.galroto.gerrit.repository.browser.model;

import com.galroto.gerrit.repository.browser.Utilities;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.eclipse.jgit.revwalk.RevCommit;

@XmlRootElement()
@XmlType(propOrder =
{
	"sha",
    "files",
    "notIncludedCount",
    "stats", 
    "author", 
    "committer",
    "tree",
    "parents",
    "commit",
    "message",
    "branches",
    "tags",
    "heads",
    "missingFromPullRequest",
    "_type",
    "_links"
})
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Commit {
	private String sha;
	private String message;
	private Person author;
	private Person committer;
	private GitObject tree;
	private List<GitObject> parents;
	private List<File> files;
	private Integer notIncludedCount;
	private Stats stats;
	//Commit object when this object is a wrapper for porcelain output
	private Commit commit;
	private List<String> branches;
	private List<String> tags;
	private List<String> heads;

	private Boolean missingFromPullRequest;
	
    private String _type;
    private Links _links;
    public final static String TYPE = "commit";
    
    public Commit() {
    	this.set_type(TYPE);
    }
	// With porcelain set, this constructor calls itself once with porcelain false, so nesting is
	// exactly one level deep. Both levels get sha, author, committer and parents.
	public Commit(RevCommit revCommit, String baseUrl, String repoKey, boolean porcelain, Utilities utilities) {
		this();
		this.setSha(revCommit.getId().getName());
		author = new Person();
		author.setName(revCommit.getAuthorIdent().getName());
		author.setEmail(revCommit.getAuthorIdent().getEmailAddress());
		author.setDate(utilities.getUtcDateString(revCommit.getAuthorIdent()));
		committer = new Person();
		committer.setName(revCommit.getCommitterIdent().getName());
		committer.setEmail(revCommit.getCommitterIdent().getEmailAddress());
		committer.setDate(utilities.getUtcDateString(revCommit.getCommitterIdent()));
		// The list is created before the parent check, so a root commit ends with an empty list
		// rather than null, and JSON still emits an empty parents array.
		parents = new ArrayList<GitObject>();
		if (revCommit.getParentCount() > 0) {
			for (RevCommit parentRevCommit : revCommit.getParents()) {
				GitObject parent = new GitObject();
				parent.setSha(parentRevCommit.getId().getName());
				// baseUrl is concatenated as is, so it must already end with a separator. With
				// repoKey r and parent sha abc, the link is baseUrl followed by
				// repos/r/commits/abc/.
				parent.get_links().setSelf(
						new Link(baseUrl + "repos/" + 
								repoKey + "/commits/" + parent.getSha() + "/"));
				parents.add(parent);
			}
		}
		if (porcelain) {
			// The nested call takes the else branch, so its tree exists and getTree is not null
			// here. The outer porcelain object itself has a null tree.
			this.commit = new Commit(revCommit, baseUrl, repoKey, false, utilities);
			this.commit.getTree().get_links().setSelf(
					new Link(baseUrl + "repos/" + 
							repoKey + "/trees/" + this.commit.getTree().getSha() + "/"));
			// A new Links object is assigned to the nested commit, pointing at that commit's own
			// URL, instead of using its lazy getter.
			Links links = new Links();
			links.setSelf(
					new Link(baseUrl + "repos/" + 
							repoKey + "/commits/" + this.commit.getSha() + "/"));
			this.commit.set_links(links);
		} else {
			this.setMessage(revCommit.getFullMessage());
			tree = new GitObject();
			tree.setSha(revCommit.getTree().getId().getName());
		}
	}
	public String getSha() {
		return sha;
	}
	public void setSha(String sha) {
		this.sha = sha;
	}
	public Person getAuthor() {
		return author;
	}
	public void setAuthor(Person author) {
		this.author = author;
	}
	public Person getCommitter() {
		return committer;
	}
	public void setCommitter(Person committer) {
		this.committer = committer;
	}
	public GitObject getTree() {
		return tree;
	}
	public void setTree(GitObject tree) {
		this.tree = tree;
	}
	public List<GitObject> getParents() {
		return parents;
	}
	public void setParents(List<GitObject> parents) {
		this.parents = parents;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public List<File> getFiles() {
		return files;
	}
	public void setFiles(List<File> files) {
		this.files = files;
	}
	public Integer getNotIncludedCount() {
		return notIncludedCount;
	}
	public void setNotIncludedCount(Integer notIncludedCount) {
		this.notIncludedCount = notIncludedCount;
	}
	public Stats getStats() {
		return stats;
	}
	public void setStats(Stats stats) {
		this.stats = stats;
	}
	public Commit getCommit() {
		return commit;
	}
	public void setCommit(Commit commit) {
		this.commit = commit;
	}
	public List<String> getBranches() {
		return branches;
	}
	public void setBranches(List<String> branches) {
		this.branches = branches;
	}
	public List<String> getTags() {
		return tags;
	}
	public void setTags(List<String> tags) {
		this.tags = tags;
	}
	public List<String> getHeads() {
		return heads;
	}
	public void setHeads(List<String> heads) {
		this.heads = heads;
	}
	public Boolean getMissingFromPullRequest() {
		return missingFromPullRequest;
	}
    public void setMissingFromPullRequest(Boolean missingFromPullRequest) {
		this.missingFromPullRequest = missingFromPullRequest;
	}
	public String get_type() {
		return _type;
	}
	public void set_type(String _type) {
		this._type = _type;
	}
	// Created lazily, so this never returns null. Once serialization reads it, the _links property
	// is always present.
	public Links get_links() {
		if (_links == null) {
			_links = new Links();
		}
		return _links;
	}
	public void set_links(Links _links) {
		this._links = _links;
	}
}
