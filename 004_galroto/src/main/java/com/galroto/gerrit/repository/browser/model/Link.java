/*
 * Represents a hyperlink with an optional templated flag. The String constructor sets templated to
 * true when href contains "{", for example "/files/{path}". A plain "/files/a" leaves templated
 * null, so NON_NULL omits it.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = {"href", "templated"})
@JsonInclude(Include.NON_NULL)
public class Link {
  private String href;
  private Boolean templated;

  public Link(String href) {
    super();
    this.href = href;
    if(href.contains("{")) {
      setTemplated(true);
    }
  }

  // This constructor leaves both href and templated null.
  public Link() {
    super();
  }

  /**
   * @return the href
   */
  public String getHref() {
    return href;
  }

  /**
   * @param href
   *          the href to set
   */
  public void setHref(String href) {
    this.href = href;
  }

  /**
   * @return the templated
   */
  @JsonInclude(Include.NON_NULL)
  public Boolean getTemplated() {
    return templated;
  }

  /**
   * @param templated
   *          the templated to set
   */
  public void setTemplated(Boolean templated) {
    this.templated = templated;
  }
}
