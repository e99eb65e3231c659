package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root element tagged "diffLines" by the constructor. Any of the three content fields left null is
 * omitted from JSON, and JAXB rejects a mapped property missing from propOrder.
 */
@XmlRootElement
@XmlType(propOrder = {"requestedRefspecAndPath", "diffLines", "unencodableMimeType", "_type"})
@JsonInclude(Include.NON_NULL)
public class DiffLines {
  private ParsedPath requestedRefspecAndPath;
  // Held by reference, not copied. An empty list is still written; only null is omitted.
  private List<DiffLine> diffLines;
  private String unencodableMimeType;
  private String _type;

  public static final String TYPE = "diffLines";

  // set_type can still overwrite the tag after construction.
  public DiffLines() {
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
   * @return the diff lines
   */
  public List<DiffLine> getDiffLines() {
    return diffLines;
  }

  /**
   * @param diffLines
   *          the diff lines to set
   */
  public void setDiffLines(List<DiffLine> diffLines) {
    this.diffLines = diffLines;
  }

  /**
   * @return the unencodableMimeType
   */
  public String getUnencodableMimeType() {
    return unencodableMimeType;
  }

  /**
   * @param unencodableMimeType
   *          the unencodableMimeType to set
   */
  public void setUnencodableMimeType(String unencodableMimeType) {
    this.unencodableMimeType = unencodableMimeType;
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
