/*
 * Matches a role cluster row whose operation cluster name is exactly project_admin. Because the
 * literal comes first, a null name returns false.
 */
package com.galroto.gerrit.predicates;

import com.galroto.ce.soap60.webservices.rbac.RoleClusterSoapRow;
import com.google.common.base.Predicate;
import com.google.inject.Singleton;

@Singleton
public class IsProjectAdminCluster implements Predicate<RoleClusterSoapRow> {
  @Override
  public boolean apply(RoleClusterSoapRow input) {
    return "project_admin".equals(input.getOperationClusterName());
  }
}
