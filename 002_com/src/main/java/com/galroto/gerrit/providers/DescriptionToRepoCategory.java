package com.galroto.gerrit.providers;

import com.google.common.base.Function;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class DescriptionToRepoCategory implements Function<String, String> {
  private static final int REPO_CATEGORY_GROUP = 1;
  /**
   * Matches a tag such as "[RepoCategory: tools]" anywhere in the description. At most one space
   * after the colon is skipped, and the category cannot contain brackets.
   */
  private static final Pattern REPO_CATEGRY_PATTERN =
      Pattern.compile(".*\\[RepoCategory:\\s?([^\\[\\]]*)\\].*");

  @Override
  public String apply(String description) {
    // description can be "" or null. When it is, we will assign the repo to
    // the default category.
    if (!StringUtils.isNotEmpty(description)) {
      return "default";
    }
    Matcher repoCategoryMatcher = REPO_CATEGRY_PATTERN.matcher(description);
    if (repoCategoryMatcher.find()) {
      // An empty tag like "[RepoCategory:]" also falls back to "default".
      return StringUtils.defaultIfEmpty(repoCategoryMatcher.group(REPO_CATEGORY_GROUP), "default");
    } else {
      return "default";
    }
  }
}
