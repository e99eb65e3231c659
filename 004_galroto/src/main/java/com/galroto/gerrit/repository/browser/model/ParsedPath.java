/*
 * Pairs a refspec string with a path string as a plain serializable value. Nothing here splits or
 * validates either part, and unset fields are omitted from JSON.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import javax.xml.bind.annotation.XmlType;

@XmlType (propOrder={"refspec", "path"})
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ParsedPath {
	
	private String refspec;
	private String path;
	
	public String getRefspec() {
  	return refspec;
  }
	public void setRefspec(String refspec) {
  	this.refspec = refspec;
  }
	public String getPath() {
  	return path;
  }
	public void setPath(String path) {
  	this.path = path;
  }

}
