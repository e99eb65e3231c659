package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root element tagged "fileContents" by the constructor. Null parts are omitted, so a response may
 * carry only some of requestedRefspecAndPath, path and commit.
 */
@XmlRootElement
@XmlType(propOrder = {"requestedRefspecAndPath", "path", "commit", "_type"})
@JsonInclude(Include.NON_NULL)
public class FileContents {
  private ParsedPath requestedRefspecAndPath;
  private Path path;
  private Commit commit;
  private String _type;

  public static final String TYPE = "fileContents";
  
  // set_type can still overwrite the tag after construction.
  public FileContents() {
    set_type(TYPE);
  }

  /**
   * @return the requestedRefspecAndPath
   */
  public ParsedPath getRequestedRefspecAndPath() {
    return requestedRefspecAndPath;
  }

  /**
   * @param requestedRefspecAndPath
   *          the requestedRefspecAndPath to set
   */
  public void setRequestedRefspecAndPath(ParsedPath requestedRefspecAndPath) {
    this.requestedRefspecAndPath = requestedRefspecAndPath;
  }

  /**
   * @return the path
   */
  public Path getPath() {
    return path;
  }

  /**
   * @param path the path to set
   */
  public void setPath(Path path) {
    this.path = path;
  }

  /**
   * @return the commit
   */
  public Commit getCommit() {
    return commit;
  }

  /**
   * @param commit
   *          the commit to set
   */
  public void setCommit(Commit commit) {
    this.commit = commit;
  }

  /**
   * @return the _type
   */
  public String get_type() {
    return _type;
  }

  /**
   * @param _type
   *          the _type to set
   */
  public void set_type(String _type) {
    this._type = _type;
  }
}
