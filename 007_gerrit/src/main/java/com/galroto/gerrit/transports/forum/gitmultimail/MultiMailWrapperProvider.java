/*
 * Reads the Python wrapper template from the bundled resource on the first get() and returns the
 * same text on later calls. Lines are joined with "\n", so the text ends with a newline whatever
 * line endings the resource uses.
 */
package com.galroto.gerrit.transports.forum.gitmultimail;

import com.google.inject.Singleton;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

@Singleton
public class MultiMailWrapperProvider {
  private static final String MULTIMAIL_EXECUTOR_PY_TEMPLATE = "multimail_executor.py.template";

  private static final String UTF8 = StandardCharsets.UTF_8.name();

  private String template;

  public String get() {
    if (template == null) {
      InputStream in = getClass().getResourceAsStream(MULTIMAIL_EXECUTOR_PY_TEMPLATE);

      try (Scanner scanner = new Scanner(in, UTF8)) {
        StringBuilder scriptBuilder = new StringBuilder();
        while (scanner.hasNextLine()) {
          scriptBuilder.append(scanner.nextLine()).append("\n");
        }

        template = scriptBuilder.toString();
      }
    }

    return template;
  }
}
