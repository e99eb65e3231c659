/*
 * Wraps a list of LineComment entries for output, tagged with the _type "collection", the same
 * marker that Contributors uses. The list is stored by reference as given.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = {"lineComments", "_type"})
@JsonInclude(Include.NON_NULL)
public class LineComments {
  // Null until setLineComments is called, and then left out of the output by NON_NULL.
  private List<LineComment> lineComments;
  private String _type;

  public static final String TYPE = "collection";

  public LineComments() {
    set_type(TYPE);
  }

  /**
   * @return the line comments
   */
  public List<LineComment> getLineComments() {
    return lineComments;
  }

  /**
   * @param lineComments
   *          the lineComments to set
   */
  public void setLineComments(List<LineComment> lineComments) {
    this.lineComments = lineComments;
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
