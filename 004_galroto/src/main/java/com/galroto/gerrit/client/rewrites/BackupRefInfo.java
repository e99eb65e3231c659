package com.galroto.gerrit.client.rewrites;

import com.google.gwt.core.client.JavaScriptObject;

/**
 * Wraps the JSON object of one backup ref: old revision, its comment, new revision comment, ref.
 */
public class BackupRefInfo extends JavaScriptObject {

  public final native String oldRev()/*-{
    return this.old_rev;
  }-*/;

  public final native String oldRevComment()/*-{
    return this.old_rev_comment;
  }-*/;

  public final native String newRevComment()/*-{
    return this.new_rev_comment;
  }-*/;

  public final native String ref()/*-{
    return this.ref;
  }-*/;

  protected BackupRefInfo() {
  }
}
