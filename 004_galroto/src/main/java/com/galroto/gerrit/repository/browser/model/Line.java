package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

import javax.xml.bind.annotation.XmlType;

import org.eclipse.jgit.revwalk.RevCommit;

/**
 * revCommit is kept out of JSON; only its id is written, as the commit string.
 */
@XmlType(propOrder = {"commit", "line", "origPath", "lineNum"})
@JsonIgnoreProperties("revCommit")
@JsonInclude(Include.NON_NULL)
public class Line {
  private RevCommit revCommit;
  private String commit;
  private String line;
  private String origPath;
  // A primitive, so it is always written, 0 when unset.
  private int lineNum;

  // Leaves commit, line and origPath null, so they are omitted until set.
  public Line() {
    super();
  }

  // revCommit must not be null, because its hex id is read at once into commit. origPath is not
  // set here.
  public Line(RevCommit revCommit, int lineNum, String line) {
    super();
    this.revCommit = revCommit;
    this.line = line;
    this.lineNum = lineNum;
    this.commit = revCommit.getName();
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

  /**
   * @return the line
   */
  public String getLine() {
    return line;
  }

  /**
   * @param line
   *          the line to set
   */
  public void setLine(String line) {
    this.line = line;
  }

  /**
   * @return the origPath
   */
  public String getOrigPath() {
    return origPath;
  }

  /**
   * @param origPath
   *          the origPath to set
   */
  public void setOrigPath(String origPath) {
    this.origPath = origPath;
  }

  /**
   * @return the lineNum
   */
  public int getLineNum() {
    return lineNum;
  }

  /**
   * @param lineNum
   *          the lineNum to set
   */
  public void setLineNum(int lineNum) {
    this.lineNum = lineNum;
  }

  /**
   * @return the revCommit
   */
  public RevCommit getRevCommit() {
    return revCommit;
  }
}
