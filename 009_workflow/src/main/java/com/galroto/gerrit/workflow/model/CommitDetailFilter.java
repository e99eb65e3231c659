/*
 * Holds the commit criteria of a filter: a message pattern, a pattern for changed files, and lists
 * of committers, committer groups, authors and author groups. All four lists follow one scheme: a
 * getter returning the live list, a setter that adopts the caller's list, single add and remove,
 * and a comma-separated string form written by the String setter and read by the AsString getter.
 * clone gives a copy whose lists can be edited without touching this filter.
 */
package com.galroto.gerrit.workflow.model;

import java.util.ArrayList;
import java.util.List;

public class CommitDetailFilter {

	private String commitMessagePattern;
	private String commitDeltaFilePattern;
	private List<String> committers = new ArrayList<String>();
	private List<String> committerGroups = new ArrayList<String>();
	private List<String> authors = new ArrayList<String>();
	private List<String> authorGroups = new ArrayList<String>();
	
	public String getCommitMessagePattern() {
		return commitMessagePattern;
	}
	public void setCommitMessagePattern(String commitMessagePattern) {
		this.commitMessagePattern = commitMessagePattern;
	}
	public String getCommitDeltaFilePattern() {
		return commitDeltaFilePattern;
	}
	public void setCommitDeltaFilePattern(String commitDeltaFilePattern) {
		this.commitDeltaFilePattern = commitDeltaFilePattern;
	}
	
	public List<String> getCommitters() {
		return committers;
	}
	/**
	 * Builds "x,y,z" from [x, y, z], putting a comma before each entry once the buffer holds text;
	 * an empty list yields an empty string.
	 */
	public String getCommittersAsString() {
		StringBuffer sb = new StringBuffer();
		for (String value : committers) {
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(value);
		}
		return sb.toString();
	}
	/**
	 * Adopts the given list as is, so the caller and this filter then share it.
	 */
	public void setCommitters(List<String> committers) {
		this.committers = committers;
	}
	/**
	 * Empties the held list before parsing, so the result reflects only this string; "x,,y" yields
	 * [x, y] because empty pieces are dropped, while whitespace is kept.
	 */
	public void setCommitters(String committers) {
		this.committers.clear();
		String[] cmtrs = committers.split(",");
		for (String committer : cmtrs) {
			if (committer.length() > 0) {
				addCommitter(committer);
			}
		}
	}
	public void addCommitter(String committer) {
		this.committers.add(committer);
	}
	/**
	 * Removes only the first equal entry; duplicates added earlier stay.
	 */
	public void removeCommitter(String committer) {
		this.committers.remove(committer);
	}
	
	public List<String> getCommitterGroups() {
		return committerGroups;
	}
	public String getCommitterGroupsAsString() {
		StringBuffer sb = new StringBuffer();
		for (String value : committerGroups) {
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(value);
		}
		return sb.toString();
	}
	public void setCommitterGroups(List<String> committerGroups) {
		this.committerGroups = committerGroups;
	}
	/**
	 * Parsed the same way as setCommitters(String); an empty string leaves the group list empty.
	 */
	public void setCommitterGroups(String committerGroups) {
		this.committerGroups.clear();
		String[] cmtrGroups = committerGroups.split(",");
		for (String committerGroup : cmtrGroups) {
			if (committerGroup.length() > 0) {
				addCommitterGroup(committerGroup);
			}
		}
	}
	public void addCommitterGroup(String committerGroup) {
		this.committerGroups.add(committerGroup);
	}
	public void removeCommitterGroup(String committerGroup) {
		this.committerGroups.remove(committerGroup);
	}

	public List<String> getAuthors() {
		return authors;
	}
	public String getAuthorsAsString() {
		StringBuffer sb = new StringBuffer();
		for (String value : authors) {
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(value);
		}
		return sb.toString();
	}
	public void setAuthors(List<String> authors) {
		this.authors = authors;
	}
	/**
	 * Clearing first means a list adopted through setAuthors(List) is emptied in place, which the
	 * caller's own reference also sees.
	 */
	public void setAuthors(String authors) {
		this.authors.clear();
		String[] auths = authors.split(",");
		for (String author : auths) {
			if (author.length() > 0) {
				addAuthor(author);
			}
		}
	}
	public void addAuthor(String author) {
		this.authors.add(author);
	}
	public void removeAuthor(String author) {
		this.authors.remove(author);
	}
	
	public List<String> getAuthorGroups() {
		return authorGroups;
	}
	public String getAuthorGroupsAsString() {
		StringBuffer sb = new StringBuffer();
		for (String value : authorGroups) {
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(value);
		}
		return sb.toString();
	}
	public void setAuthorGroups(List<String> authorGroups) {
		this.authorGroups = authorGroups;
	}
	/**
	 * Like the other String setters, skips empty pieces such as the leading one in ",x".
	 */
	public void setAuthorGroups(String authorGroups) {
		this.authorGroups.clear();
		String[] authGroups = authorGroups.split(",");
		for (String authorGroup : authGroups) {
			if (authorGroup.length() > 0) {
				addAuthorGroup(authorGroup);
			}
		}
	}
	public void addAuthorGroup(String authorGroup) {
		this.authorGroups.add(authorGroup);
	}
	public void removeAuthorGroup(String authorGroup) {
		this.authorGroups.remove(authorGroup);
	}
	
	/**
	 * The copy holds four new lists with the same entries as this filter's lists. The two String
	 * patterns are immutable, so sharing them changes nothing.
	 */
	protected Object clone() throws CloneNotSupportedException {
		// Builds the copy through the constructor and setters, so it never throws the declared
		// CloneNotSupportedException.
		CommitDetailFilter commitDetailFilter = new CommitDetailFilter();
		commitDetailFilter.setAuthorGroups(new ArrayList<String>(authorGroups));
		commitDetailFilter.setAuthors(new ArrayList<String>(authors));
		commitDetailFilter.setCommitDeltaFilePattern(commitDeltaFilePattern);
		commitDetailFilter.setCommitMessagePattern(commitMessagePattern);
		commitDetailFilter.setCommitterGroups(new ArrayList<String>(committerGroups));
		commitDetailFilter.setCommitters(new ArrayList<String>(committers));
		return commitDetailFilter;	
	}
}
