/*
 * Builds a Git config text once from the bundled fake_git_config resource, replacing each
 * ${maxCommitMails} placeholder with the injected threshold. It then hands out a temporary file
 * that holds that text. get() writes the file on first use and writes it again whenever it has
 * gone from disk, so each call returns a file that was present when checked. All callers of the
 * singleton share the one file.
 */
package com.galroto.gerrit.transports.forum.gitmultimail;

import com.galroto.gerrit.annotations.TeamForgeJumboPushThreshold;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

@Singleton
public class FakeRepoConfigProvider {
  /**
   * The placeholder is matched literally, because String.replace does not treat it as a regex.
   */
  private static final String MAX_COMMIT_MAILS = "${maxCommitMails}";
  private static final String UTF8 = StandardCharsets.UTF_8.name();

  /**
   * Created lazily and only touched through the synchronized get().
   */
  private File configFile;

  private final String template;

  @Inject
  FakeRepoConfigProvider(@TeamForgeJumboPushThreshold Integer maxCommit) {
    final StringBuilder templateBuilder = new StringBuilder();

    try (final Scanner templateScanner =
        new Scanner(
            getClass().getResourceAsStream("fake_git_config"),
            UTF8)) {
      while (templateScanner.hasNextLine()) {
        String nextLine = templateScanner.nextLine();
        // Replacement happens line by line. For example, a threshold of 50 turns
        // "max=${maxCommitMails}" into "max=50".
        nextLine = nextLine.replace(MAX_COMMIT_MAILS, maxCommit.toString());
        // Scanner strips line endings, so "\n" is added back. The text ends with a newline, and
        // CRLF input becomes LF.
        templateBuilder.append(nextLine).append("\n");
      }
    }

    template = templateBuilder.toString();
  }

  public synchronized File get() {
    if (configFile == null || !configFile.exists()) { // Check if initialized yet or is deleted by
      // outside process
      writeTemplateToFile();
    }

    return configFile;
  }

  private void writeTemplateToFile() {
    try {
      // A deleted file is replaced by a new temp file with a different name, not recreated at its
      // old path.
      if (configFile == null || !configFile.exists()) {
        configFile = File.createTempFile("git", "fake_config");
      }

      try (OutputStreamWriter outWriter =
          new OutputStreamWriter(new FileOutputStream(configFile), UTF8)) {
        outWriter.write(template);
      }
    } catch (IOException e) {
      // configFile is still null here if createTempFile failed. The exception's message falls back
      // to a fixed name in that case.
      throw new FakeRepoConfigWriteException(configFile);
    }
  }
}
