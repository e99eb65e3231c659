/*
 * Produces a new LabelType with the same name and values as a given one, and copies every other
 * setting across through its setters. withLabelType must be called before build, since build reads
 * the stored input directly. The builder can be reused, and each build returns a fresh instance
 * from the latest input.
 */
package com.galroto.gerrit.providers;

import com.google.gerrit.common.data.LabelType;

public class LabelTypeCopyBuilder {
  private LabelType input;

  public LabelType build() {
    LabelType type = new LabelType(input.getName(), input.getValues());
    type.setCanOverride(input.canOverride());
    type.setCopyAllScoresIfNoChange(input.isCopyAllScoresIfNoChange());
    type.setCopyAllScoresIfNoCodeChange(input.isCopyAllScoresIfNoCodeChange());
    type.setCopyAllScoresOnMergeFirstParentUpdate(input.isCopyAllScoresOnMergeFirstParentUpdate());
    type.setCopyAllScoresOnTrivialRebase(input.isCopyAllScoresOnTrivialRebase());
    type.setCopyMaxScore(input.isCopyMaxScore());
    type.setCopyMinScore(input.isCopyMinScore());
    type.setDefaultValue(input.getDefaultValue());
    type.setFunctionName(input.getFunctionName());
    type.setRefPatterns(input.getRefPatterns());
    return type;
  }

  public LabelTypeCopyBuilder withLabelType(LabelType newInput) {
    input = newInput;
    return this;
  }
}
