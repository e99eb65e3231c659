package com.galroto.gerrit.transports.forum.gitmultimail;

import com.galroto.gerrit.annotations.GitMultiMailPyPath;
import com.google.inject.Inject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pipes a script to "python -" under the ionice idle class and nice 10, so mail generation yields
 * to other work.
 */
public class PythonExecutor {
  private static final Logger LOG = LoggerFactory.getLogger(PythonExecutor.class);

  private static final String IONICE_PRIORITY = "3";
  private static final String NICE_PRIORITY = "10";

  private final ProcessBuilder pb =
      new ProcessBuilder(
          "ionice",
          "-c",
          IONICE_PRIORITY,
          "nice",
          "-n",
          NICE_PRIORITY,
          "python",
          "-");

  @Inject
  PythonExecutor(@GitMultiMailPyPath String mailHookPath) {
    // Lets the piped script import modules from the git-multimail path.
    pb.environment().put("PYTHONPATH", mailHookPath);
  }

  public String execute(PythonScript script) throws IOException, InterruptedException {
    final Process process = pb.start();

    // The whole script is written and stdin is closed before any reading, since "python -" runs
    // only once its input ends.
    writeScriptToProcess(script.get(), process);

    final InputStream in = process.getInputStream();
    final InputStream err = process.getErrorStream();
    // Stderr is drained beside stdout, so a script that writes much to it cannot block on a full
    // pipe.
    final CompletableFuture<String> stdErr = CompletableFuture.supplyAsync(() -> readFromProcess(err));
    try {
      // Stdout is read to the end before waiting for exit; stderr is used only after a nonzero
      // exit.
      final String stdOut = readFromProcess(in);

      if (process.waitFor() == 0) { // Success
        return stdOut;
      } else { // Error
        final String msg =
            String.format(
                "Executor returned with code %d and message:%n%s",
                process.exitValue(), stdErr.join());
        LOG.error(msg);
      }
    } finally {
      process.destroy();
    }

    // A failure returns an empty string, which processOutput splits into no mails.
    return "";
  }

  private String readFromProcess(InputStream stream) {
    final StringBuilder output = new StringBuilder();

    try (Scanner out = new Scanner(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
      while (out.hasNextLine()) {
        output.append(out.nextLine()).append("\n");
      }
    }

    return output.toString();
  }

  /**
   * Writes in UTF-8, the encoding the interpreter reads a script in and the output is read back
   * with.
   */
  private void writeScriptToProcess(String script, Process process) throws IOException {
    try (OutputStream outputStream = process.getOutputStream();
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8), true);) {
      writer.print(script);
    }
  }
}
