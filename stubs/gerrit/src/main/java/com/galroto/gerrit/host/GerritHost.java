// Launcher for the real Gerrit 2.14 server that the plug-ins run in (not a stand-in: Gerrit itself comes from
// com.google.gerrit:gerrit-acceptance-framework:2.14, which holds the whole server).
// It makes a site, listens on 127.0.0.1 only, drops plug-in jars into plugins/ and runs Init and
// Daemon --headless, each in a child JVM that loads that jar through a URLClassLoader (Gerrit extends its
// class path and refuses the JDK's app loader) with the --add-opens flags Gerrit 2.14 needs on Java 17.
package com.galroto.gerrit.host;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * A Gerrit 2.14 daemon on a site of its own.
 *
 * <pre>
 * try (GerritHost gerrit = GerritHost.builder(Paths.get("target/gerrit-site"))
 *     .fresh()
 *     .plugin(Paths.get("target/my-plugin.jar"))
 *     .config("plugin.my-plugin.key", "value")
 *     .start()) {
 *   gerrit.getHttpUrl();  // http://127.0.0.1:PORT/
 *   gerrit.getSshPort();
 *   // REST as the administrator: HTTP basic auth admin/secret on /a/...
 * }
 * </pre>
 */
public final class GerritHost implements AutoCloseable {
  /** The administrator that Init makes on a new site, its HTTP password and e-mail. */
  public static final String ADMIN = "admin";
  public static final String ADMIN_PASSWORD = "secret";
  public static final String ADMIN_EMAIL = "admin@example.com";

  /** What Gerrit 2.14 needs on Java 17 (the same list as the root pom's gerrit.opens). */
  public static final List<String> OPENS = Arrays.asList(
      "--add-opens", "java.base/java.lang=ALL-UNNAMED",
      "--add-opens", "java.base/java.util=ALL-UNNAMED",
      "--add-opens", "java.base/java.net=ALL-UNNAMED",
      "--add-opens", "java.base/java.io=ALL-UNNAMED",
      "--add-opens", "java.base/java.lang.reflect=ALL-UNNAMED",
      "--add-opens", "java.base/java.nio=ALL-UNNAMED",
      "--add-opens", "java.base/sun.nio.ch=ALL-UNNAMED",
      "--add-opens", "jdk.management/com.sun.management.internal=ALL-UNNAMED",
      "--add-opens", "java.management/sun.management=ALL-UNNAMED");

  private static final String GERRIT_VERSION = "2.14";

  private final Path site;
  private final int httpPort;
  private final int sshPort;
  private final Process daemon;

  private GerritHost(Path site, int httpPort, int sshPort, Process daemon) {
    this.site = site;
    this.httpPort = httpPort;
    this.sshPort = sshPort;
    this.daemon = daemon;
  }

  public static Builder builder(Path site) {
    return new Builder(site);
  }

  /** The web root, ending in a slash: http://127.0.0.1:PORT/ */
  public String getHttpUrl() {
    return "http://127.0.0.1:" + httpPort + "/";
  }

  public int getHttpPort() {
    return httpPort;
  }

  public int getSshPort() {
    return sshPort;
  }

  public Path getSite() {
    return site;
  }

  /** The administrator's private SSH key (PEM), or null where ssh-keygen was missing when the site was made. */
  public Path getAdminSshKey() {
    Path key = adminHome(site).resolve(".ssh/id_rsa");
    return Files.exists(key) ? key : null;
  }

  /** The value of an Authorization header for the administrator (HTTP basic auth on /a/...). */
  public static String adminAuthorization() {
    return "Basic " + Base64.getEncoder()
        .encodeToString((ADMIN + ":" + ADMIN_PASSWORD).getBytes(StandardCharsets.UTF_8));
  }

  /** Stops the daemon (as on SIGTERM, so Gerrit shuts down in order) and waits for it. */
  public void stop() {
    if (daemon.isAlive()) {
      daemon.destroy();
      try {
        if (!daemon.waitFor(60, TimeUnit.SECONDS)) {
          daemon.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
        }
      } catch (InterruptedException e) {
        daemon.destroyForcibly();
        Thread.currentThread().interrupt();
      }
    }
  }

  @Override
  public void close() {
    stop();
  }

  /** Blocks until the daemon ends; its exit code. */
  public int waitFor() throws InterruptedException {
    return daemon.waitFor();
  }

  /** Settings of one start. */
  public static final class Builder {
    private final Path site;
    private final List<Path> plugins = new ArrayList<>();
    private final Map<String, String> config = new LinkedHashMap<>();
    private int httpPort;
    private int sshPort;
    private boolean fresh;
    private Path gerritJar;
    private Path secureStoreJar;
    private long timeoutSeconds = 300;

    private Builder(Path site) {
      this.site = site.toAbsolutePath().normalize();
    }

    /** 0 (the default) takes a free port. */
    public Builder httpPort(int port) {
      this.httpPort = port;
      return this;
    }

    /** 0 (the default) takes a free port; -1 turns sshd off. */
    public Builder sshPort(int port) {
      this.sshPort = port;
      return this;
    }

    /** A plug-in jar to copy into plugins/. */
    public Builder plugin(Path jar) {
      plugins.add(jar);
      return this;
    }

    /**
     * A gerrit.config setting: "section.name" or "section.subsection.name" (the subsection runs from the
     * first to the last dot). Applied on every start, after Init.
     */
    public Builder config(String key, String value) {
      config.put(key, value);
      return this;
    }

    /** A secure store: its jar goes into the site's lib/, gerrit.secureStoreClass names the class. */
    public Builder secureStore(Path jar, String className) {
      this.secureStoreJar = jar;
      return config("gerrit.secureStoreClass", className);
    }

    /** Deletes the site first, so Init makes it anew. */
    public Builder fresh() {
      this.fresh = true;
      return this;
    }

    /** Another Gerrit jar in place of gerrit-acceptance-framework-2.14.jar. */
    public Builder gerritJar(Path jar) {
      this.gerritJar = jar;
      return this;
    }

    public Builder timeoutSeconds(long seconds) {
      this.timeoutSeconds = seconds;
      return this;
    }

    /** Makes the site if it is new, applies the settings, copies the plug-ins and starts the daemon. */
    public GerritHost start() throws IOException, InterruptedException {
      List<String> jars = hostClassPath(gerritJar);
      if (fresh) {
        deleteTree(site);
      }
      int http = httpPort > 0 ? httpPort : freePort();
      int ssh = sshPort == 0 ? freePort() : sshPort;
      Map<String, String> settings = new LinkedHashMap<>();
      settings.put("gerrit.canonicalWebUrl", "http://127.0.0.1:" + http + "/");
      settings.put("httpd.listenUrl", "http://127.0.0.1:" + http + "/");
      settings.put("sshd.listenAddress", ssh > 0 ? "127.0.0.1:" + ssh : "off");
      settings.put("sendemail.enable", "false");
      settings.putAll(config);
      // the launcher's own files: Gerrit compresses whatever else it finds in logs/ when it starts
      Path logs = Files.createDirectories(site.resolve("host"));
      if (secureStoreJar != null) {
        Files.copy(secureStoreJar, Files.createDirectories(site.resolve("lib")).resolve(secureStoreJar.getFileName()),
            StandardCopyOption.REPLACE_EXISTING);
      }
      if (!Files.exists(site.resolve("etc/gerrit.config"))) {
        // Init makes the administrator (InitAdminUser) only under this auth type, taking its SSH key
        // from ~/.ssh/id_rsa.pub: the child's user.home is a folder of the site holding a new key.
        Map<String, String> initSettings = new LinkedHashMap<>(settings);
        initSettings.put("auth.type", "DEVELOPMENT_BECOME_ANY_ACCOUNT");
        makeAdminKey(site);
        run(jars, site, initSettings, logs.resolve("init.out"), timeoutSeconds, "Init", "-d", site.toString(),
            "--batch", "--no-auto-start", "--skip-all-downloads");
      }
      Path pluginDir = Files.createDirectories(site.resolve("plugins"));
      for (Path p : plugins) {
        Files.copy(p, pluginDir.resolve(p.getFileName()), StandardCopyOption.REPLACE_EXISTING);
      }
      Process daemon = child(jars, site, settings, logs.resolve("daemon.out"), "Daemon", "-d", site.toString(),
          "--headless");
      GerritHost host = new GerritHost(site, http, ssh, daemon);
      Runtime.getRuntime().addShutdownHook(new Thread(host::stop));
      try {
        host.awaitReady(timeoutSeconds, logs.resolve("daemon.out"));
      } catch (IOException | RuntimeException e) {
        host.stop();
        throw e;
      }
      return host;
    }
  }

  private void awaitReady(long timeoutSeconds, Path log) throws IOException, InterruptedException {
    long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(timeoutSeconds);
    URL version = new URL(getHttpUrl() + "config/server/version");
    while (System.nanoTime() < end) {
      if (!daemon.isAlive()) {
        throw new IOException("Gerrit daemon ended with " + daemon.exitValue() + ":\n" + tail(log));
      }
      try {
        HttpURLConnection c = (HttpURLConnection) version.openConnection();
        c.setConnectTimeout(2000);
        c.setReadTimeout(5000);
        if (c.getResponseCode() == 200) {
          return;
        }
      } catch (IOException notYet) {
        // not listening yet
      }
      Thread.sleep(500);
    }
    throw new IOException("Gerrit did not answer on " + version + " within " + timeoutSeconds + " s:\n" + tail(log));
  }

  /**
   * Gerrit's error_log at INFO: the war's own log4j settings are not in this jar, and without them log4j logs
   * everything at DEBUG.
   */
  private static Path logConfig(Path site) throws IOException {
    Path file = site.resolve("host/log4j.properties");
    String log = site.resolve("logs/error_log").toString().replace("\\", "/");
    Files.write(file, Arrays.asList(
        "log4j.rootLogger=INFO, error_log",
        "log4j.appender.error_log=org.apache.log4j.FileAppender",
        "log4j.appender.error_log.File=" + log,
        "log4j.appender.error_log.layout=org.apache.log4j.PatternLayout",
        "log4j.appender.error_log.layout.ConversionPattern=[%d] [%t] %-5p %c : %m%n"), StandardCharsets.UTF_8);
    return file;
  }

  private static Path adminHome(Path site) {
    return site.resolve("host/admin-home");
  }

  /** An RSA key pair for the administrator, made with ssh-keygen in PEM form (what JSch reads). */
  private static void makeAdminKey(Path site) throws IOException, InterruptedException {
    Path ssh = Files.createDirectories(adminHome(site).resolve(".ssh"));
    try {
      Process p = new ProcessBuilder("ssh-keygen", "-q", "-t", "rsa", "-b", "2048", "-m", "PEM", "-N", "",
          "-C", ADMIN_EMAIL, "-f", ssh.resolve("id_rsa").toString()).redirectErrorStream(true)
          .redirectOutput(site.resolve("host/ssh-keygen.out").toFile()).start();
      p.waitFor(60, TimeUnit.SECONDS);
    } catch (IOException noSshKeygen) {
      // the administrator gets no SSH key; REST and git over HTTP still work
    }
  }

  /** Runs one Gerrit program in a child JVM to its end. */
  private static void run(List<String> jars, Path site, Map<String, String> settings, Path log, long timeoutSeconds,
      String... program) throws IOException, InterruptedException {
    Process p = child(jars, site, settings, log, program);
    if (!p.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
      p.destroyForcibly();
      throw new IOException(program[0] + " did not end within " + timeoutSeconds + " s:\n" + tail(log));
    }
    if (p.exitValue() != 0) {
      throw new IOException(program[0] + " ended with " + p.exitValue() + ":\n" + tail(log));
    }
  }

  private static Process child(List<String> jars, Path site, Map<String, String> settings, Path log, String... program)
      throws IOException {
    List<String> cmd = new ArrayList<>();
    cmd.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
    cmd.addAll(OPENS);
    cmd.add("-Xmx1g");
    // H2 finds the plug-ins' own classes in their persistent caches through the thread's context class loader
    cmd.add("-Dh2.useThreadContextClassLoader=true");
    cmd.add("-Dlog4j.configuration=" + logConfig(site).toUri());
    // the JDK's XML Schema validator, as a Gerrit war without the Xerces copy that this jar bundles would use
    cmd.add("-Djavax.xml.validation.SchemaFactory:http://www.w3.org/2001/XMLSchema="
        + "com.sun.org.apache.xerces.internal.jaxp.validation.XMLSchemaFactory");
    cmd.add("-Duser.home=" + adminHome(site));
    cmd.add("-cp");
    cmd.add(ownLocation().toString());
    cmd.add(Child.class.getName());
    cmd.add(String.join(File.pathSeparator, jars));
    for (Map.Entry<String, String> e : settings.entrySet()) {
      cmd.add("--set");
      cmd.add(e.getKey() + "=" + e.getValue());
    }
    cmd.addAll(Arrays.asList(program));
    return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log.toFile()).start();
  }

  /**
   * The child JVM: applies the gerrit.config settings with Gerrit's own JGit, then runs the program
   * (Init or Daemon) with the Gerrit jar in a URLClassLoader that is also the context class loader.
   */
  public static final class Child {
    public static void main(String[] args) throws Exception {
      List<URL> urls = new ArrayList<>();
      for (String jar : args[0].split(File.pathSeparator)) {
        urls.add(Paths.get(jar).toUri().toURL());
      }
      URLClassLoader gerrit = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getSystemClassLoader().getParent());
      Thread.currentThread().setContextClassLoader(gerrit);
      int i = 1;
      Map<String, String> settings = new LinkedHashMap<>();
      for (; i + 1 < args.length && args[i].equals("--set"); i += 2) {
        int eq = args[i + 1].indexOf('=');
        settings.put(args[i + 1].substring(0, eq), args[i + 1].substring(eq + 1));
      }
      String program = args[i];
      String[] argv = Arrays.copyOfRange(args, i + 1, args.length);
      Path site = Paths.get(argv[1]);
      applyConfig(gerrit, site.resolve("etc/gerrit.config").toFile(), settings);
      Object pgm = gerrit.loadClass("com.google.gerrit.pgm." + program).getConstructor().newInstance();
      Method main = pgm.getClass().getMethod("main", String[].class);
      int rc = (Integer) main.invoke(pgm, (Object) argv);
      System.exit(rc);
    }

    private static void applyConfig(ClassLoader gerrit, File file, Map<String, String> settings) throws Exception {
      Files.createDirectories(file.toPath().getParent());
      Class<?> fs = gerrit.loadClass("org.eclipse.jgit.util.FS");
      Class<?> fbc = gerrit.loadClass("org.eclipse.jgit.storage.file.FileBasedConfig");
      Object cfg = fbc.getConstructor(File.class, fs).newInstance(file, fs.getField("DETECTED").get(null));
      fbc.getMethod("load").invoke(cfg);
      Method setString = fbc.getMethod("setString", String.class, String.class, String.class, String.class);
      for (Map.Entry<String, String> e : settings.entrySet()) {
        String key = e.getKey();
        int first = key.indexOf('.');
        int last = key.lastIndexOf('.');
        String sub = first == last ? null : key.substring(first + 1, last);
        setString.invoke(cfg, key.substring(0, first), sub, key.substring(last + 1), e.getValue());
      }
      fbc.getMethod("save").invoke(cfg);
    }
  }

  /**
   * Gerrit's class path: the jars this artifact depends on at run time (Gerrit, Bouncy Castle, JAXB), as the
   * build listed them in host.classpath; -Dgerrit.host.jar (or the builder) puts another Gerrit jar first.
   */
  static List<String> hostClassPath(Path gerritJar) throws IOException {
    List<String> jars = new ArrayList<>();
    try (InputStream in = GerritHost.class.getResourceAsStream("host.classpath")) {
      for (String jar : new String(readAll(in), StandardCharsets.UTF_8).trim().split(File.pathSeparator)) {
        jars.add(jar);
      }
    }
    String set = gerritJar != null ? gerritJar.toString() : System.getProperty("gerrit.host.jar");
    if (set != null && !set.isEmpty()) {
      jars.set(0, set);
    }
    for (String jar : jars) {
      if (!Files.exists(Paths.get(jar))) {
        throw new IOException("Missing " + jar + ": build stubs/gerrit with Maven on this machine");
      }
    }
    return jars;
  }

  private static Path ownLocation() throws IOException {
    try {
      return Paths.get(GerritHost.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    } catch (URISyntaxException e) {
      throw new IOException(e);
    }
  }

  private static int freePort() throws IOException {
    try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      return s.getLocalPort();
    }
  }

  private static String tail(Path log) {
    try (InputStream in = Files.newInputStream(log)) {
      byte[] all = readAll(in);
      int from = Math.max(0, all.length - 6000);
      return new String(all, from, all.length - from, StandardCharsets.UTF_8);
    } catch (IOException e) {
      return "(no log: " + e + ")";
    }
  }

  private static byte[] readAll(InputStream in) throws IOException {
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    for (int n; (n = in.read(buf)) > 0; ) {
      out.write(buf, 0, n);
    }
    return out.toByteArray();
  }

  private static void deleteTree(Path dir) throws IOException {
    if (!Files.exists(dir)) {
      return;
    }
    Files.walkFileTree(dir, new SimpleFileVisitor<Path>() {
      @Override
      public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
        Files.delete(file);
        return FileVisitResult.CONTINUE;
      }

      @Override
      public FileVisitResult postVisitDirectory(Path d, IOException e) throws IOException {
        Files.delete(d);
        return FileVisitResult.CONTINUE;
      }
    });
  }

  /**
   * By hand: GerritHost --site DIR [--http-port N] [--ssh-port N|-1] [--plugin JAR]... [--set KEY=VALUE]...
   * [--secure-store JAR CLASS] [--fresh]. Starts the daemon, prints where it answers, and runs until interrupted.
   */
  public static void main(String[] args) throws Exception {
    Builder b = null;
    List<String> rest = new ArrayList<>(Arrays.asList(args));
    Path site = Paths.get("target/gerrit-site");
    for (int i = 0; i < rest.size(); i++) {
      if (rest.get(i).equals("--site")) {
        site = Paths.get(rest.get(i + 1));
      }
    }
    b = builder(site);
    for (int i = 0; i < rest.size(); i++) {
      String a = rest.get(i);
      switch (a) {
        case "--site":
          i++;
          break;
        case "--http-port":
          b.httpPort(Integer.parseInt(rest.get(++i)));
          break;
        case "--ssh-port":
          b.sshPort(Integer.parseInt(rest.get(++i)));
          break;
        case "--plugin":
          b.plugin(Paths.get(rest.get(++i)));
          break;
        case "--set": {
          String kv = rest.get(++i);
          b.config(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
          break;
        }
        case "--secure-store":
          b.secureStore(Paths.get(rest.get(++i)), rest.get(++i));
          break;
        case "--fresh":
          b.fresh();
          break;
        case "--gerrit-jar":
          b.gerritJar(Paths.get(rest.get(++i)));
          break;
        default:
          throw new IllegalArgumentException("unknown argument " + a);
      }
    }
    final GerritHost host = b.start();
    System.out.println("Gerrit " + GERRIT_VERSION + " answers on " + host.getHttpUrl()
        + (host.getSshPort() > 0 ? " and ssh://127.0.0.1:" + host.getSshPort() : "")
        + "; site " + host.getSite() + ", log " + host.getSite().resolve("logs/error_log"));
    System.out.println("Administrator: " + ADMIN + " / HTTP password " + ADMIN_PASSWORD
        + (host.getAdminSshKey() != null ? ", SSH key " + host.getAdminSshKey() : ""));
    System.exit(host.waitFor());
  }
}
