/*
 * Converts a server LabelType into the model Label, copying its name and adding one
 * LabelScoresCopyPolicy for each known copy-policy mapper.
 */
package com.galroto.gerrit.repository.browser.rest;

import com.galroto.gerrit.repository.browser.model.Label;
import com.galroto.gerrit.repository.browser.model.LabelScoresCopyPolicy;
import com.google.common.base.Function;
import com.google.gerrit.common.data.LabelType;
import com.google.inject.Inject;

import java.util.Collection;

class LabelTypeToLabel implements Function<LabelType, Label> {

  private final Collection<LabelPolicyMapper> mappers;

  @Inject
  LabelTypeToLabel(final LabelPolicyMapperProvider policyMapperProvider) {
    // The mapper list is taken once at construction, so each conversion uses the same set of
    // policies.
    this.mappers = policyMapperProvider.getAllMappers();
  }

  @Override
  public Label apply(final LabelType input) {
    Label.Builder builder = new Label.Builder().withName(input.getName());
    for (LabelPolicyMapper mapper : mappers) {
      // The predicate reports disabled, so negating it gives the getter's value. Example:
      // isCopyMinScore true gives enabled true.
      builder.addLabelScoresCopyPolicy(new LabelScoresCopyPolicy(mapper.policy, !mapper.predicate.apply(input)));
    }

    return builder.build();
  }
}
