/*
 * Role view from which GroupReferenceDataProvider builds group UUIDs and names.
 */
package com.galroto.gerrit.converters;

public interface TeamForgeRoleData {
  public String getId();
  public String getTitle();
  public String getCreatedInProjectId();
  public String getRoleType();
}
