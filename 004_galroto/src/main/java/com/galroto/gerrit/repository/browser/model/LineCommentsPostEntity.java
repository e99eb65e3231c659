/*
 * Carries a list of LineCommentPostEntity items as one request body. The list is exposed through a
 * plain getter and setter with no checks.
 */
package com.galroto.gerrit.repository.browser.model;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = "lineComments")
public class LineCommentsPostEntity {

  private List<LineCommentPostEntity> lineComments;

  /**
   * @return the lineComments
   */
  public List<LineCommentPostEntity> getLineComments() {
    return lineComments;
  }

  /**
   * @param lineComments
   *          the lineComments to set
   */
  public void setLineComments(List<LineCommentPostEntity> lineComments) {
    this.lineComments = lineComments;
  }
}
