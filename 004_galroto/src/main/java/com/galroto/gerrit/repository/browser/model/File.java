package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

import javax.xml.bind.annotation.XmlType;

import org.eclipse.jgit.diff.DiffEntry.ChangeType;

/**
 * Also the base of FileWithConflicts, which declares its own propOrder, so a new property here
 * must be listed there too. Boxed fields let NON_NULL omit whatever is unset.
 */
@XmlType(propOrder = {"filename", "status", "sha", "stats", "patch", "isSubmodule", "submodule", "isSymlink",
    "symlinkTarget", "_links"})
@JsonInclude(Include.NON_NULL)
public class File {
  private String filename;
  private String status;
  private String sha;
  private Stats stats;
  private String patch;
  // Boxed, so an unset flag is omitted rather than written as false.
  private Boolean isSubmodule;
  private Submodule submodule;
  private Boolean isSymlink;
  private String symlinkTarget;
  private Links _links;

  // These are the values setStatusByChangeType produces. setStatus itself accepts any string.
  public static final String STATUS_ADDED = "added";
  public static final String STATUS_MODIFIED = "modified";
  public static final String STATUS_DELETED = "deleted";
  public static final String STATUS_RENAMED = "renamed";
  public static final String STATUS_COPIED = "copied";

  /**
   * @return the filename
   */
  public String getFilename() {
    return filename;
  }

  /**
   * @param filename
   *          the filename to set
   */
  public void setFilename(String filename) {
    this.filename = filename;
  }

  /**
   * @return the status
   */
  public String getStatus() {
    return status;
  }

  /**
   * @param status
   *          the status to set
   */
  public void setStatus(String status) {
    this.status = status;
  }

  /**
   * Set the status based on JGit's ChangeType.
   * 
   * @param changeType
   *          the JGit change type
   */
  @JsonIgnore
  public void setStatusByChangeType(ChangeType changeType) {
    // JGit's ADD, MODIFY, DELETE, RENAME and COPY each map to one constant. A null changeType
    // throws NullPointerException. JsonIgnore keeps Jackson from treating this setter as a
    // property.
    if(changeType.equals(ChangeType.ADD)) {
      this.setStatus(STATUS_ADDED);
    } else if(changeType.equals(ChangeType.MODIFY)) {
      this.setStatus(STATUS_MODIFIED);
    } else if(changeType.equals(ChangeType.DELETE)) {
      this.setStatus(STATUS_DELETED);
    } else if(changeType.equals(ChangeType.RENAME)) {
      this.setStatus(STATUS_RENAMED);
    } else if(changeType.equals(ChangeType.COPY)) {
      this.setStatus(STATUS_COPIED);
    }
  }

  /**
   * @return the sha1
   */
  public String getSha() {
    return sha;
  }

  /**
   * @param sha
   *          the sha1 to set
   */
  public void setSha(String sha) {
    this.sha = sha;
  }

  /**
   * @return the stats
   */
  public Stats getStats() {
    return stats;
  }

  /**
   * @param stats
   *          the stats to set
   */
  public void setStats(Stats stats) {
    this.stats = stats;
  }

  /**
   * @return the textual diff (with +/- annotations)
   */
  public String getPatch() {
    return patch;
  }

  /**
   * @param patch
   *          the textual diff (with +/- annotations) to set
   */
  public void setPatch(String patch) {
    this.patch = patch;
  }

  /**
   * @return the isSubmodule
   */
  public Boolean getIsSubmodule() {
    return isSubmodule;
  }

  /**
   * @param isSubmodule
   *          <code>true</code> if a submodule to set
   */
  public void setIsSubmodule(Boolean isSubmodule) {
    this.isSubmodule = isSubmodule;
  }

  /**
   * @return the submodule
   */
  public Submodule getSubmodule() {
    return submodule;
  }

  /**
   * @param submodule
   *          the submodule to set
   */
  public void setSubmodule(Submodule submodule) {
    this.submodule = submodule;
  }

  /**
   * @return whether file is a symlink
   */
  public Boolean getIsSymlink() {
    return isSymlink;
  }

  /**
   * @param isSymlink
   *          whether file is a symlink
   */
  public void setIsSymlink(Boolean isSymlink) {
    this.isSymlink = isSymlink;
  }

  /**
   * @return the symlinkTarget
   */
  public String getSymlinkTarget() {
    return symlinkTarget;
  }

  /**
   * @param symlinkTarget
   *          the symlinkTarget to set
   */
  public void setSymlinkTarget(String symlinkTarget) {
    this.symlinkTarget = symlinkTarget;
  }

  /**
   * @return the links, created on first access
   */
  public Links get_links() {
    // The Links object is created on first read, so this getter never returns null and _links is
    // always present in JSON output. Reading therefore stores a new Links as a side effect.
    if(_links == null) {
      _links = new Links();
    }
    return _links;
  }

  /**
   * @param links
   *          the _links to set
   */
  public void set_links(Links links) {
    // Passing null makes the next get_links call create a fresh Links.
    this._links = links;
  }

}
