/*
 * Overlays the JSON from the plugin's rewrites view of a project and turns its backup refs into
 * display rows. getForProject issues the GET and passes the parsed object to the callback, and the
 * native accessors read its fields as they are. backupRefInfos splits each backup ref name with
 * BRANCH_NAME_SPLITTER into a BackupRefDetails and skips any name that does not match.
 */
package com.galroto.gerrit.client.rewrites;

import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.gerrit.client.rpc.RestApi;
import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.http.client.URL;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.regexp.shared.MatchResult;
import com.google.gwt.regexp.shared.RegExp;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;

public class RewriteResourceInfo extends JavaScriptObject {
  public static void getForProject(final String pluginName, String projectName, AsyncCallback<RewriteResourceInfo> callback) {
    // The project name is query-encoded so that characters such as slashes stay inside one path
    // segment. The view id is the plugin name joined to "rewrites" with a tilde.
    RestApi call = new RestApi("projects").view(URL.encodeQueryString(projectName)).id(pluginName+"~rewrites");
    call.get(callback);
  }

  public final native String projectName()/*-{
    return this.project_name;
  }-*/;

  public final native BackupRefInfo[] backupRefs()/*-{
    return this.backup_refs;
  }-*/;

  public final native boolean canResurrect()/*-{
    return this.can_resurrect;
  }-*/;

  public final native boolean canDelete()/*-{
    return this.can_delete;
  }-*/;

  public static class BackupRefDetails {

    public final String type;
    public final String timestamp;
    public final String formattedDate;
    public final String branch;
    public final String username;
    public final String oldRev;
    public final String oldRevComment;
    public final String newRev;
    public final String newRevComment;
    public final String backupRef;

    private BackupRefDetails(String type, String timestamp, String branch,
        String newRev, String username,
        String oldRev, String oldRevComment, String newRevComment, String backupRef) {
      this.type = type;
      this.timestamp = timestamp;
      this.oldRevComment = oldRevComment;
      this.newRevComment = newRevComment;
      // The 14-digit timestamp from the ref name is parsed with the yyyyMMddHHmmss pattern. It is
      // shown as the year, the short month name, the day without padding, and the time.
      Date date = DATE_DECODER.parse(timestamp);
      String formattedDate = DATE_TO_STRING_FORMATTER.format(date);
      this.formattedDate = formattedDate;
      this.branch = branch;
      this.username = username;
      this.newRev = newRev;
      this.oldRev = oldRev;
      this.backupRef = backupRef;
    }
  }

  private static final DateTimeFormat DATE_DECODER = DateTimeFormat.getFormat("yyyyMMddHHmmss");
  private static final DateTimeFormat DATE_TO_STRING_FORMATTER = DateTimeFormat.getFormat("yyyy MMM d HH:mm:ss");
  /**
   * The digit count comes from the decoder pattern, which gives 14. The groups are: 1 the type
   * (delete or rewrite), 2 the timestamp, 3 the branch, 4 an optional 40-character new revision
   * (absent when the name has two hyphens in a row there), and 5 the user name.
   */
  private static final RegExp BRANCH_NAME_SPLITTER = RegExp.compile("^refs/(delete|rewrite)/(\\d{"+DATE_DECODER.getPattern().length()+"})-(.*)-([a-z0-9]{40})?-(.*)$");

  private static final Function<BackupRefInfo, BackupRefDetails> STRING_TO_INFO = new Function<BackupRefInfo, BackupRefDetails>() {
    @Override
    public BackupRefDetails apply(BackupRefInfo input) {
      if (input == null) {
        return null;
      }
      MatchResult splitter = BRANCH_NAME_SPLITTER.exec(input.ref());
      // getGroupCount also counts the whole match, so 6 means all five groups are present. A name
      // that does not match yields null, and the caller filters it out.
      if (splitter == null || splitter.getGroupCount() != 6) {
        return null;
      }
      return new BackupRefDetails(splitter.getGroup(1), splitter.getGroup(2),
          splitter.getGroup(3),
          splitter.getGroup(4), splitter.getGroup(5),
          input.oldRev(), input.oldRevComment(), input.newRevComment(), input.ref());
    }
  };

  public final Collection<BackupRefDetails> backupRefInfos() {
    Collection<BackupRefDetails> infos = Lists.newLinkedList();
    BackupRefInfo[] backupRefs = backupRefs();
    if (backupRefs.length > 0) {
      // Each ref is mapped through STRING_TO_INFO and the nulls are dropped. The lazy transformed
      // view is then copied into a list, so each ref is mapped only once. An empty array keeps the
      // empty list created above.
      infos = Lists.newArrayList(Iterators.filter(
          Lists.transform(Arrays.asList(backupRefs()), STRING_TO_INFO).iterator(),
          Predicates.notNull()));
    }
    return infos;
  }

  protected RewriteResourceInfo() {
  }
}
