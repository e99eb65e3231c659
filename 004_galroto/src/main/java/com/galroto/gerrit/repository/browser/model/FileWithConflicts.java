/*
 * Extends the File model with a conflict flag and conflict text for output. Everything else,
 * including the lazily created _links, comes from File.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

import javax.xml.bind.annotation.XmlType;

/**
 * The propOrder repeats the parent's names and places the two conflict entries before _links.
 */
@XmlType(propOrder = {"filename", "status", "sha", "stats", "patch", "isSubmodule", "submodule", "isSymlink",
    "symlinkTarget", "isConflicted", "conflictContent", "_links"})
@JsonInclude(Include.NON_NULL)
public class FileWithConflicts extends File {
  // As a primitive, this defaults to false and is never null, so NON_NULL never drops it.
  private boolean isConflicted;
  private String conflictContent;

  public boolean isConflicted() {
    return isConflicted;
  }

  public void setConflicted(boolean isConflicted) {
    this.isConflicted = isConflicted;
  }

  public String getConflictContent() {
    return conflictContent;
  }

  public void setConflictContent(String conflictContent) {
    this.conflictContent = conflictContent;
  }

}
