/*
 * Holds one contributor's email, name and contribution count for JSON/XML output, and defines
 * their sort order. Callers can build up the count with incrementContributions() and sort a list
 * with compareTo. The constructor stamps the _type marker "contributor", so every instance carries
 * it even before any setter runs.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = {"contributions", "email", "name", "_type"})
@JsonInclude(Include.NON_NULL)
public class Contributor implements Comparable<Contributor> {
  private int contributions;
  private String email;
  private String name;
  private String _type;

  public static final String TYPE = "contributor";

  public Contributor() {
    set_type(TYPE);
  }

  public int getContributions() {
    return contributions;
  }

  public void setContributions(int contributions) {
    this.contributions = contributions;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String get_type() {
    return _type;
  }

  public void set_type(String _type) {
    this._type = _type;
  }

  public void incrementContributions() {
    contributions++;
  }

  /*
   * Orders by descending contribution count, then by email, then by name.
   */
  @Override
  public int compareTo(Contributor compareTo) {
    if(this.contributions > compareTo.getContributions()) {
      return -1;
    }
    if(this.contributions < compareTo.getContributions()) {
      return 1;
    }
    // Ties on count fall back to email, and a contributor with an email sorts before one without.
    // For example, counts 5 and 3 give -1, so the count of 5 comes first in an ascending sort.
    if(this.getEmail() != null) {
      if(compareTo.getEmail() == null) {
        return -1;
      }
      return this.getEmail().compareTo(compareTo.getEmail());
    }
    if(compareTo.getEmail() != null) {
      return 1;
    }
    // The name is compared only when both emails are null; a null name on this side makes the
    // result 0.
    if(this.getName() != null) {
      return this.getName().compareTo(compareTo.getName());
    }
    return 0;
  }
}
