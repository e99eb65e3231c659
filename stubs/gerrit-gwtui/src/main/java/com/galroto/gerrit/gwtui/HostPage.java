// Puts the stand-in host page of Gerrit's GWT web UI (static/gwtui.html of this jar) and the jQuery it loads
// (Debian's libjs-jquery, copied into the jar at build time) into a Gerrit site's static/ folder, which Gerrit
// serves at /static/. Used by the tests and by run-gerrit.sh's callers.
package com.galroto.gerrit.gwtui;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public final class HostPage {
  public static final String PAGE = "gwtui.html";
  private static final String[] FILES = {PAGE, "jquery.js"};

  /** Copies the page into {@code site}/static and returns its URL path, "static/gwtui.html". */
  public static String install(Path site) throws IOException {
    Path dir = Files.createDirectories(site.resolve("static"));
    for (String name : FILES) {
      try (InputStream in = HostPage.class.getResourceAsStream("/static/" + name)) {
        if (in == null) {
          throw new IOException("static/" + name + " is not in the gerrit-gwtui jar");
        }
        Files.copy(in, dir.resolve(name), StandardCopyOption.REPLACE_EXISTING);
      }
    }
    return "static/" + PAGE;
  }

  /** Copies the page into the site named by the only argument. */
  public static void main(String[] args) throws IOException {
    System.out.println(install(java.nio.file.Paths.get(args[0])));
  }

  private HostPage() {
  }
}
