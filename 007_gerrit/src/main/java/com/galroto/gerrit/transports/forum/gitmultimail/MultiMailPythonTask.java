/*
 * Turns one push notification into a Python task. The constructor derives the script parameters
 * from the push event: ref, old and new revision, user, repository directory and the fake config
 * path. processOutput splits the script's output into mails and passes each subject and body to
 * the callback. equals and hashCode let the dispatcher treat tasks for the same push as one run.
 */
package com.galroto.gerrit.transports.forum.gitmultimail;

import com.galroto.gerrit.events.PushNotificationEvent;
import com.google.common.base.Objects;
import com.google.gerrit.extensions.config.FactoryModule;
import com.google.gerrit.server.config.GerritServerConfig;
import com.google.gerrit.server.config.SitePath;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.io.File;
import java.nio.file.Path;
import java.util.regex.Pattern;

import org.eclipse.jgit.lib.Config;

public class MultiMailPythonTask implements PythonDispatcher.PythonTask {

  private static final String SUBJECT_HEADER = "Subject: ";
  private static final String MIME_HEADER_VERSION = "MIME-Version:";
  private static final String AUTO_GENERATED_HEADER = "Auto-Submitted: auto-generated\n";

  /**
   * Binds Factory so Guice can combine the assisted event and callback with the injected config.
   */
  public static class Module extends FactoryModule {

    @Override
    protected void configure() {
      factory(Factory.class);
    }
  }

  /**
   * Returning false stops handling of the remaining mails in the same output.
   */
  public static interface Callback {
    boolean call(String project, String subject, String message);
  }

  public static interface Factory {
    MultiMailPythonTask create(PushNotificationEvent pushEvent, Callback callback);
  }

  /**
   * MULTILINE makes ^ and $ match at each line, so only a line that is exactly the delimiter
   * splits the output.
   */
  private static final Pattern SPLITTER =
      Pattern.compile("^" + MultiMailParams.MAIL_DELIMITER + "$", Pattern.MULTILINE);

  private final String project;
  private final Callback callback;
  private final MultiMailParams params;

  @Inject
  MultiMailPythonTask(
      @GerritServerConfig Config config,
      @SitePath Path sitePath,
      FakeRepoConfigProvider fakeRepoConfigProvider,
      @Assisted PushNotificationEvent pushEvent,
      @Assisted Callback callback) {
    this.callback = callback;
    this.project = pushEvent.getProject();

    // Repositories are looked up under gerrit.basePath as <project>.git; a relative basePath is
    // taken from the site directory, as Gerrit does.
    String basePath = sitePath.resolve(config.getString("gerrit", null, "basePath")).toString();

    final String user = pushEvent.getUser();
    final String ref = getRefName(pushEvent);
    final String project = pushEvent.getProject();
    final String revOld = pushEvent.getCommand().oldRev;
    final String revNew = pushEvent.getCommand().newRev;
    // For example, basePath /srv/git and project foo/bar give /srv/git/foo/bar.git.
    final String repoDir = new File(basePath, project + ".git").toString();
    params =
        MultiMailParams.builder()
            .setRef(ref)
            .setNewRef(revNew)
            .setOldRef(revOld)
            .setUser(user)
            .setRepositoryDir(repoDir)
            .setRepositoryConfigPath(fakeRepoConfigProvider.get().getAbsolutePath())
            .build();
  }

  @Override
  public MultiMailParams getParams() {
    return params;
  }

  @Override
  public void processOutput(String output) {
    // Text before the first delimiter line also becomes an element, and trailing empty strings are
    // dropped.
    String[] mails = SPLITTER.split(output);
    for (String mail : mails) {
      String subject;
      String message;
      // A mail without a "Subject: " header or without "MIME-Version:" is skipped and never
      // reaches the callback.
      int subjectStart = mail.indexOf(SUBJECT_HEADER);
      if (subjectStart >= 0) {
        int subjectEnd = mail.indexOf(MIME_HEADER_VERSION);
        if (subjectEnd >= 0) {
          // Subtracting 1 drops the newline before the MIME line. For example, "Subject:
          // Hi\nMIME-Version:" has start 0 and end 12, so substring(9, 11) gives "Hi".
          subject = mail.substring(subjectStart + SUBJECT_HEADER.length(), subjectEnd - 1);
          // The body begins right after the Auto-Submitted header line.
          int msgStart = mail.indexOf(AUTO_GENERATED_HEADER) + AUTO_GENERATED_HEADER.length();
          // Without a later delimiter, the body runs to the end of the mail.
          int msgEnd = mail.indexOf(MultiMailParams.MAIL_DELIMITER, msgStart);
          if (msgEnd < 0) {
            msgEnd = mail.length();
          }

          message = mail.substring(msgStart, msgEnd);
          // A false return from the callback abandons the rest of this output.
          if (!callback.call(project, subject, message)) {
            return;
          }
        }
      }
    }
  }

  /**
   * Only the new and old revisions, the user, the ref and the project count here. The
   * dispatcher shares one run among tasks that match on these five.
   */
  @Override
  public boolean equals(Object other) {
    if (other instanceof MultiMailPythonTask) {
      MultiMailPythonTask o = (MultiMailPythonTask) other;
      MultiMailParams op = o.params;

      return this.params.getNewRef().equals(op.getNewRef())
          && this.params.getOldRef().equals(op.getOldRef())
          && this.params.getUser().equals(op.getUser())
          && this.params.getRef().equals(op.getRef())
          && Objects.equal(this.project, o.project);
    }

    return false;
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(
        params.getNewRef(), params.getOldRef(), params.getUser(), params.getRef());
  }

  private String getRefName(PushNotificationEvent pushEvent) {
    String refName = pushEvent.getCommand().refName;

    // For example, "master" becomes "refs/heads/master", while "refs/tags/v1" stays as it is.
    if (!refName.startsWith("refs/")) {
      refName = "refs/heads/" + refName;
    }

    return refName;
  }
}
