/*
 * Holds one backup ref: its full name, the commit it points to and the escaped short messages of
 * its old and new commits.
 */
package com.galroto.gerrit.rest;

public class BackupRef {
  public final String oldRev;
  public final String oldRevComment;
  public final String newRevComment;
  public final String ref;

  public BackupRef(String oldRev, String oldRevComment, String newRevComment, String ref) {
    this.oldRev = oldRev;
    this.oldRevComment = oldRevComment;
    this.newRevComment = newRevComment;
    this.ref = ref;
  }
}
