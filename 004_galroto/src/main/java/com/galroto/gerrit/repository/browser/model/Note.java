/*
 * Plain serializable note entry holding its own sha, the sha of the object it is attached to
 * (noteOnSha) and its text as data. All three are strings set by callers, and unset ones are
 * omitted from JSON.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import javax.xml.bind.annotation.XmlType;

@XmlType (propOrder={"sha", "noteOnSha", "data"})
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Note {
	
	private String sha;
	private String noteOnSha;
	private String data;
	
	public String getSha() {
  	return sha;
  }
	public void setSha(String sha) {
  	this.sha = sha;
  }
	public String getNoteOnSha() {
  	return noteOnSha;
  }
	public void setNoteOnSha(String noteOnSha) {
  	this.noteOnSha = noteOnSha;
  }
	public String getData() {
  	return data;
  }
	public void setData(String data) {
  	this.data = data;
  }
	
}
