/*
 * Builds an immutable label value from a name and an ordered set of score-copy policies. Only the
 * nested Builder can create a Label, and build() freezes its current policies into an
 * ImmutableList.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.google.common.collect.ImmutableList;

import java.util.LinkedList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType
@JsonInclude(Include.NON_NULL)
public class Label {

  public static class Builder {
    private String name;
    /**
     * Policies accumulate here in the order addLabelScoresCopyPolicy is called, duplicates
     * included.
     */
    private List<LabelScoresCopyPolicy> scoresCopyPolicies = new LinkedList<>();

    public Label build() {
      // copyOf takes a snapshot, so adding policies after build() does not change Labels already
      // built. Guava's copyOf rejects null elements.
      return new Label(name, ImmutableList.copyOf(scoresCopyPolicies));
    }

    public Builder withName(String newName) {
      name = newName;
      return this;
    }

    public Builder addLabelScoresCopyPolicy(LabelScoresCopyPolicy policy) {
      scoresCopyPolicies.add(policy);
      return this;
    }
  }

  public final String name;
  public final List<LabelScoresCopyPolicy> scoresCopyPolicies;
  public final String _type;

  /**
   * Private, so instances come only from Builder.build().
   */
  private Label(String name, List<LabelScoresCopyPolicy> scoresCopyPolicies) {
    this.name = name;
    this.scoresCopyPolicies = scoresCopyPolicies;
    // The fixed _type marker "label" tags the output.
    this._type = "label";
  }
}
