/*
 * Builds dashboard ref names under refs/meta/dashboards/. The name comes either from a project id
 * and path via DashboardProjectNameProvider, as in refs/meta/dashboards/a/b(proj1), or directly
 * from a title.
 */
package com.galroto.gerrit.providers;

import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class DashboardRefProvider {
  public static final String REF_DASHBOARD_PREFIX = "refs/meta/dashboards/";
  private final DashboardProjectNameProvider nameProvider;

  @Inject
  DashboardRefProvider(DashboardProjectNameProvider nameProvider) {
    this.nameProvider = nameProvider;
  }

  public String get(String projId, String path) {
    return REF_DASHBOARD_PREFIX + nameProvider.get(projId, path);
  }

  public String get(String title) {
    return REF_DASHBOARD_PREFIX + title;
  }
}
