/*
 * Keys a Label by its name, for building an index of labels.
 */
package com.galroto.gerrit.repository.browser.rest;

import com.galroto.gerrit.repository.browser.model.Label;
import com.google.common.base.Function;

class LabelToUniqueIndex implements Function<Label, String> {

  @Override
  public String apply(final Label input) {
    return input.name;
  }
}
