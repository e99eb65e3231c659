/*
 * Wraps a list of Contributor entries for output, tagged with the _type "collection". The list is
 * stored as given and stays null until setContributors is called.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = {"contributors", "_type"})
@JsonInclude(Include.NON_NULL)
public class Contributors {
  // A null list is left out of the output by the NON_NULL rule.
  private List<Contributor> contributors;
  private String _type;
  
  public static final String TYPE = "collection";

  public Contributors() {
    set_type(TYPE);
  }

  public List<Contributor> getContributors() {
    return contributors;
  }

  public void setContributors(List<Contributor> contributors) {
    this.contributors = contributors;
  }

  public String get_type() {
    return _type;
  }

  public void set_type(String _type) {
    this._type = _type;
  }
}
