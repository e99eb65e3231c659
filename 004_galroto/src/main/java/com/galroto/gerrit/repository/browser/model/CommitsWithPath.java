/*
 * Groups JGit commits with a path string and a list of path renames so they can be passed around
 * together. There are no serialization annotations. The Iterable is stored as given, so a lazily
 * evaluated sequence is walked only when whoever calls getCommits iterates it.
 */
package com.galroto.gerrit.repository.browser.model;

import java.util.List;

import org.eclipse.jgit.revwalk.RevCommit;

public class CommitsWithPath {
	private Iterable<RevCommit> commits;
	private String path;
	private List<PathRename> pathRenames;
	
	public CommitsWithPath(Iterable<RevCommit> commits, String path,
			List<PathRename> pathRenames) {
		this.commits = commits;
		this.path = path;
		this.pathRenames = pathRenames;
	}
	
	public Iterable<RevCommit> getCommits() {
		return commits;
	}
	public void setCommits(Iterable<RevCommit> commits) {
		this.commits = commits;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public List<PathRename> getPathRenames() {
		return pathRenames;
	}
	public void setPathRenames(List<PathRename> pathRenames) {
		this.pathRenames = pathRenames;
	}
}
