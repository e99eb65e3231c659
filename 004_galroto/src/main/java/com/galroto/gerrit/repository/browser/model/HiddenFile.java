package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

import javax.xml.bind.annotation.XmlType;

/**
 * Appears only nested in other types, having no root element. Here commit is a plain string,
 * unlike the Commit object in FileContents.
 */
@XmlType(propOrder = {"filename", "commit"})
@JsonInclude(Include.NON_NULL)
public class HiddenFile {
  private String filename;
  private String commit;

  /**
   * @return the filename
   */
  public String getFilename() {
    return filename;
  }

  /**
   * @param filename
   *          the filename to set
   */
  public void setFilename(String filename) {
    this.filename = filename;
  }

  /**
   * @return the commit
   */
  public String getCommit() {
    return commit;
  }

  /**
   * @param commit
   *          the commit to set
   */
  public void setCommit(String commit) {
    this.commit = commit;
  }
}
