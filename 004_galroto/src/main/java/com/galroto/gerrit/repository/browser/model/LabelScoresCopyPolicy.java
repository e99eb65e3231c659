/*
 * Holds an immutable pair of a policy name and an on/off flag, exposed as public final fields. It
 * carries the fixed _type "labelScoresCopyPolicy".
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType
@JsonInclude(Include.NON_NULL)
public class LabelScoresCopyPolicy {
  public final String policyName;
  public final boolean enabled;
  public final String _type;

  public LabelScoresCopyPolicy(String policyName, boolean enabled) {
    this.policyName = policyName;
    this.enabled = enabled;
    this._type = "labelScoresCopyPolicy";
  }
}
