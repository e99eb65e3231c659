package com.galroto.gerrit.client.rewrites;

import com.google.gwt.core.client.JavaScriptObject;

/**
 * Wraps a JSON array read by position: old revision, its comment, new revision comment, ref.
 */
public class BackupRefInfo extends JavaScriptObject {

  public final native String oldRev()/*-{
    return this[0];
  }-*/;

  public final native String oldRevComment()/*-{
    return this[1];
  }-*/;

  public final native String newRevComment()/*-{
    return this[2];
  }-*/;

  public final native String ref()/*-{
    return this[3];
  }-*/;

  protected BackupRefInfo() {
  }
}
