/*
 * Fills the Python wrapper template with a task's parameters, escaping each value so it can sit
 * inside a quoted Python string literal. Guice builds it through Factory, injecting the template
 * provider and taking the params as the assisted argument.
 */
package com.galroto.gerrit.transports.forum.gitmultimail;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.Map;

public class MultiMailPythonScript extends PythonScript {
  private final MultiMailParams params;
  private final MultiMailWrapperProvider templateProvider;

  public static interface Factory {
    MultiMailPythonScript create(MultiMailParams params);
  }

  @Inject
  MultiMailPythonScript(
      MultiMailWrapperProvider templateProvider, @Assisted MultiMailParams params) {
    this.params = params;
    this.templateProvider = templateProvider;
  }

  @Override
  String get() {
    String template = templateProvider.get();

    // Each token is replaced at every place it occurs in the template.
    for (Map.Entry<String, String> param : params.params().entrySet()) {
      template = template.replace(param.getKey(), escapeStringLiteral(param.getValue()));
    }

    return template;
  }

  /**
   * Backslashes and quotes get a backslash, and CR and LF become \r and \n. Other control
   * characters become \xNN, and everything else passes unchanged. For example, a'b followed by a
   * tab becomes a\'b\x09.
   */
  private static String escapeStringLiteral(String value) {
    StringBuilder escaped = new StringBuilder(value.length());
    for (char c : value.toCharArray()) {
      if (c == '\\' || c == '\'' || c == '"') {
        escaped.append('\\').append(c);
      } else if (c == '\n') {
        escaped.append("\\n");
      } else if (c == '\r') {
        escaped.append("\\r");
      } else if (c < 0x20 || c == 0x7f) {
        escaped.append(String.format("\\x%02x", (int) c));
      } else {
        escaped.append(c);
      }
    }
    return escaped.toString();
  }
}
