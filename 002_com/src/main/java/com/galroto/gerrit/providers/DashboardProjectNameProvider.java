/*
 * Joins path and id as path(id), so path a/b with id proj1 gives a/b(proj1).
 */
package com.galroto.gerrit.providers;

import com.google.inject.Singleton;

@Singleton
public class DashboardProjectNameProvider {
  static final String PROJECT_NAME_FORMAT = "%s(%s)";

  public String get(String projId, String path) {
    return String.format(PROJECT_NAME_FORMAT, path, projId);
  }
}
