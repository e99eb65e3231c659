/*
 * Wraps a JGit ref as a serializable branch. The constructor derives the short and full names,
 * peels the ref to its commit, and then either builds a full Commit through Utilities or a stub
 * holding only the ref's object id. The ref, revCommit and date fields are kept out of JSON.
 * getDate caches the peeled commit's committer time, which compareTo uses to sort branches newest
 * first.
 */
package com.galroto.gerrit.repository.browser.model;

import com.galroto.gerrit.repository.browser.Utilities;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevObject;
import org.eclipse.jgit.revwalk.RevTag;
import org.eclipse.jgit.revwalk.RevWalk;

@XmlRootElement()
@XmlType(propOrder = {
	"name",
	"fullname",
	"sha",
	"commit",
	"divergence",
	"pullRequests",
	"_type",
	"_links"
})
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties({
  "ref",
  "revCommit",
  "date"
})
public class Branch  implements Comparable<Branch>{
	private Ref ref;
	private String name;
	private String fullname;
	private String sha;
    private Commit commit;
    private RevCommit revCommit;
    private Date date;
    private BranchDivergence divergence;
    private List<Change> pullRequests;
    private String _type;
    private Links _links;
    public final static String TYPE = "branch";
    private Utilities utilities;

    public Branch() {
    	this.set_type(TYPE);
    }
	// The order of steps matters: ref and utilities must be assigned before getName runs, and
	// parseCommit reads ref. With parseCommit true, revCommit is passed to utilities.getCommit
	// even when it is null because the ref reaches no commit. With it false, the stub holds the
	// ref's own object id, which for an annotated tag is the tag object's id and not the peeled
	// commit's.
	public Branch(org.eclipse.jgit.lib.Repository repo, Ref ref, String baseUrl, String repoKey, boolean parseCommit, Utilities utilities) {
		this();
		this.ref = ref;
		this.utilities = utilities;
		// Encoding is off for both names. For refs/heads/main, name becomes main while fullname
		// stays refs/heads/main.
		this.name = getName(false, false); 
		this.fullname = getName(true, false);
		this.revCommit = parseCommit(repo);
		if (parseCommit) {
			this.commit = utilities.getCommit(baseUrl, repoKey, this.revCommit, false);
		} else {
			this.commit = new Commit();
			this.commit.setSha(ref.getObjectId().getName());
		}
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getFullname() {
		return fullname;
	}
	public void setFullname(String fullname) {
		this.fullname = fullname;
	}
	public String getSha() {
		return sha;
	}
	public void setSha(String sha) {
		this.sha = sha;
	}
	public Commit getCommit() {
		return commit;
	}
	public void setCommit(Commit commit) {
		this.commit = commit;
	}
	public BranchDivergence getDivergence() {
		return divergence;
	}
	public void setDivergence(BranchDivergence divergence) {
		this.divergence = divergence;
	}
	public List<Change> getPullRequests() {
		return pullRequests;
	}
	public void setPullRequests(List<Change> pullRequests) {
		this.pullRequests = pullRequests;
	}
	public String get_type() {
		return _type;
	}
	public void set_type(String _type) {
		this._type = _type;
	}
	public Links get_links() {
		if (_links== null) {
			_links = new Links();
		}
		return _links;
	}
	public void set_links(Links _links) {
		this._links = _links;
	}
	// Returns false when no ref is attached, as with the no-argument constructor. Otherwise it
	// needs an exact match on the full ref name, so a list holding main does not match
	// refs/heads/main.
	public boolean inList(List<String> branches) {
		return ref != null && branches.contains(ref.getName());
	}
	@JsonIgnore
	public Date getDate() {
		if (this.date == null && this.revCommit != null && this.revCommit.getCommitterIdent() != null) {
			this.date = this.revCommit.getCommitterIdent().getWhen();
		}
		return this.date;
	}
	// Parses the ref's target and peels annotated tags down to a non-tag object. It returns null
	// when the target is a tree or blob, when a tag leads to one, or when reading fails, because
	// the IOException is swallowed.
	private RevCommit parseCommit(org.eclipse.jgit.lib.Repository repo) {
		// try-with-resources releases the RevWalk on every path, including the early returns.
		try (RevWalk rw = new RevWalk(repo)) {
		      RevObject any = rw.parseAny(ref.getObjectId());
		      if (any instanceof RevTag) {
		          RevObject o = rw.peel(any);
		          if (o instanceof RevCommit) {
		              return (RevCommit) rw.peel(any);
		          }
		      } else if (any instanceof RevCommit) {
		          return (RevCommit) any;
		      }
		} catch (IOException e) {
		}
		return null;
	}
	// With fullName false, JGit's shortenRefName strips a refs/heads/, refs/tags/ or refs/remotes/
	// prefix. The method depends on ref being set, so it can only run after the constructor
	// assigns it.
	private String getName(boolean fullName, boolean encode) {
		String refName = this.ref.getName();
		if (!fullName) {
			refName = org.eclipse.jgit.lib.Repository.shortenRefName(this.ref.getName());
		}
		if (encode) {
			refName = utilities.encode(refName);
		}
		return refName;
	}
	// A newer committer date sorts first. When the dates are equal, or either branch has no
	// date, full names decide in alphabetical order.
	@Override
	public int compareTo(Branch compareTo) {
		if (compareTo.getDate() != null && this.getDate() != null && !compareTo.getDate().equals(this.getDate())) {
			// The operands are reversed to give descending order. With this branch at 10:00 and
			// the other at 12:00 the result is positive, so this branch sorts after the newer one.
			return compareTo.getDate().compareTo(this.getDate());
		} else {
			return this.getFullname().compareTo(compareTo.getFullname());
		}
	}
}
