/*
 * Holds the optional hyperlinks attached to a serialized model object, one Link per named relation
 * such as self, commits, trees, raw or next. Each field has a plain getter and setter with no
 * checks, so callers fill only the relations that apply. Under the NON_NULL Jackson rule, any
 * relation left unset is dropped from JSON output, and the XmlType propOrder fixes the element
 * order in XML output.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import javax.xml.bind.annotation.XmlType;

/**
 * JAXB requires every mapped bean property to appear in propOrder, so a new Link field must also
 * be listed here or building the JAXB context fails.
 */
@XmlType (propOrder={"self", "porcelain", "commits", "blobs", "branches", "tags", "trees", "gitCommits", "gitRefs", "gitTags", "git", "raw", "download", "contents", "diff", "next"})
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Links {
	
	// All relations start as null. Reference.get_links hands out an empty Links on first use, so
	// callers set only the relations they need.
	private Link self;
	private Link porcelain;
	private Link commits;
	private Link blobs;
	private Link branches;
	private Link tags;
	private Link trees;
	private Link gitCommits;
	private Link gitRefs;
	private Link gitTags;
	private Link git;
	private Link raw;
	private Link download;
	private Link contents;
	private Link diff;
	private Link next;
	
	public Link getSelf() {
  	return self;
  }

	public void setSelf(Link link) {
  	this.self = link;
  }

	public Link getPorcelain() {
  	return porcelain;
  }

	public void setPorcelain(Link porcelain) {
  	this.porcelain = porcelain;
  }

	public Link getCommits() {
  	return commits;
  }

	public void setCommits(Link commits) {
  	this.commits = commits;
  }

	public Link getBlobs() {
  	return blobs;
  }

	public void setBlobs(Link blobs) {
  	this.blobs = blobs;
  }

	public Link getBranches() {
  	return branches;
  }

	public void setBranches(Link branches) {
  	this.branches = branches;
  }

	public Link getTags() {
  	return tags;
  }

	public void setTags(Link tags) {
  	this.tags = tags;
  }

	public Link getTrees() {
  	return trees;
  }

	public void setTrees(Link trees) {
  	this.trees = trees;
  }

	public Link getGitCommits() {
  	return gitCommits;
  }

	public void setGitCommits(Link gitCommits) {
  	this.gitCommits = gitCommits;
  }

	public Link getGitRefs() {
  	return gitRefs;
  }

	public void setGitRefs(Link gitRefs) {
  	this.gitRefs = gitRefs;
  }

	public Link getGitTags() {
  	return gitTags;
  }

	public void setGitTags(Link gitTags) {
  	this.gitTags = gitTags;
  }

	public Link getGit() {
  	return git;
  }

	public void setGit(Link git) {
  	this.git = git;
  }

	public Link getRaw() {
  	return raw;
  }

	public void setRaw(Link raw) {
  	this.raw = raw;
  }

	public Link getDownload() {
  	return download;
  }

	public void setDownload(Link download) {
  	this.download = download;
  }

	public Link getContents() {
  	return contents;
  }

	public void setContents(Link contents) {
  	this.contents = contents;
  }

	public Link getDiff() {
  	return diff;
  }

	public void setDiff(Link diff) {
  	this.diff = diff;
  }

	public Link getNext() {
  	return next;
  }

	public void setNext(Link next) {
  	this.next = next;
  }

}
