package com.galroto.gerrit.testhost;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Test host: Equinox with the bundles of the Eclipse host (stubs/eclipse: Debian's 4.26 bundles in
 * /usr/lib/eclipse/plugins and the Debian jars host-bundles.txt names) and the bundles on the test class path
 * (the project's and the stand-ins'), started in the test JVM without the workbench. The module's test
 * classes join its bundle (system property osgi.test.host) as a fragment, so OsgiRunner runs them with the
 * bundles' own class loaders, extension registry (from the plugin.xml files) and preferences (instance area
 * under target/). JUnit, this package and the test fixtures (TeamForge stand-in, Gerrit host) come from the
 * test class path. One host a JVM.
 */
public final class OsgiHost {

    /**
     * Started at once (the workbench would start them by loading their classes).
     */
    static final String[] PLATFORM_BUNDLES = { "org.eclipse.equinox.common", "org.eclipse.equinox.registry",
            "org.eclipse.equinox.preferences", "org.eclipse.core.jobs", "org.eclipse.core.contenttype",
            "org.eclipse.equinox.app", "org.eclipse.core.runtime", "org.eclipse.core.net" };

    static final String[] PROJECT_BUNDLES = { "com.galroto.desktop", "org.eclipse.mylyn.gerrit.core",
            "org.eclipse.egerrit", "com.galroto.gerrit", "com.galroto.gerrit.egerrit", "com.galroto.gerrit.workflow" };

    private static BundleContext context;

    private OsgiHost() {
    }

    public static synchronized BundleContext start() throws Exception {
        if (context != null) {
            return context;
        }
        Path area = Paths.get("target", "osgi-host").toAbsolutePath();
        deleteTree(area);
        Map<String, String> bundles = new LinkedHashMap<String, String>();
        try (Stream<Path> plugins = Files.list(Paths.get("/usr/lib/eclipse/plugins"))) {
            for (Path plugin : plugins.sorted().collect(Collectors.toList())) {
                if (!plugin.getFileName().toString().matches("org\\.eclipse\\.(osgi|equinox\\.launcher)_.*")) {
                    add(bundles, plugin);
                }
            }
        }
        for (String line : Files.readAllLines(Paths.get(System.getProperty("eclipse.host.bundles")))) {
            if (line.startsWith("debian ")) {
                add(bundles, Paths.get("/usr/share/java", line.substring(7).trim()));
            }
        }
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            add(bundles, Paths.get(entry));
        }
        add(bundles, testFragment(area.resolve("tests")));

        Map<String, String> properties = new HashMap<String, String>();
        properties.put("osgi.install.area", area.toUri().toString());
        properties.put("osgi.configuration.area", area.resolve("configuration").toUri().toString());
        properties.put("osgi.instance.area", area.resolve("workspace").toUri().toString());
        properties.put("osgi.user.area", area.resolve("user").toUri().toString());
        properties.put("osgi.parentClassloader", "app");
        properties.put("org.osgi.framework.bootdelegation",
                "org.junit.*,junit.*,org.hamcrest.*,com.galroto.gerrit.testhost,standin.*,com.galroto.gerrit.host");
        properties.put("eclipse.ignoreApp", "true");
        properties.put("osgi.noShutdown", "true");
        properties.put("osgi.bundles.defaultStartLevel", "4");
        List<String> entries = new ArrayList<String>();
        for (String location : bundles.values()) {
            entries.add("reference:" + location);
        }
        properties.put("osgi.bundles", String.join(",", entries));
        EclipseStarter.setInitialProperties(properties);
        context = EclipseStarter.startup(new String[0], null);
        for (String name : PLATFORM_BUNDLES) {
            bundle(name).start();
        }
        for (String name : PROJECT_BUNDLES) {
            Bundle bundle = bundle(name);
            if (bundle != null) {
                bundle.start();
            }
        }
        return context;
    }

    public static Bundle bundle(String symbolicName) {
        for (Bundle bundle : context.getBundles()) {
            if (symbolicName.equals(bundle.getSymbolicName())) {
                return bundle;
            }
        }
        return null;
    }

    /**
     * The bundle the test classes joined.
     */
    static Bundle testHost() {
        return bundle(System.getProperty("osgi.test.host"));
    }

    /**
     * A copy of the test classes with the manifest of a fragment of the module's bundle.
     */
    private static Path testFragment(Path dir) throws IOException {
        Path classes = Paths.get("target", "test-classes").toAbsolutePath();
        try (Stream<Path> files = Files.walk(classes)) {
            for (Path file : files.collect(Collectors.toList())) {
                Path target = dir.resolve(classes.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target);
                }
            }
        }
        Manifest manifest = new Manifest();
        Attributes main = manifest.getMainAttributes();
        main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        main.putValue("Bundle-ManifestVersion", "2");
        main.putValue("Bundle-SymbolicName", System.getProperty("osgi.test.host") + ".tests");
        main.putValue("Bundle-Version", "1.0.0");
        main.putValue("Fragment-Host", System.getProperty("osgi.test.host"));
        Files.createDirectories(dir.resolve("META-INF"));
        try (OutputStream out = Files.newOutputStream(dir.resolve("META-INF/MANIFEST.MF"))) {
            manifest.write(out);
        }
        return dir;
    }

    private static void add(Map<String, String> bundles, Path location) throws IOException {
        String name = symbolicName(location);
        if (name != null && !bundles.containsKey(name)) {
            bundles.put(name, location.toUri().toString());
        }
    }

    private static String symbolicName(Path location) throws IOException {
        Manifest manifest = null;
        if (Files.isDirectory(location)) {
            Path file = location.resolve("META-INF/MANIFEST.MF");
            if (Files.exists(file)) {
                try (InputStream in = Files.newInputStream(file)) {
                    manifest = new Manifest(in);
                }
            }
        } else if (Files.isRegularFile(location) && location.toString().endsWith(".jar")) {
            try (JarFile jar = new JarFile(location.toFile())) {
                manifest = jar.getManifest();
            }
        }
        String name = manifest == null ? null : manifest.getMainAttributes().getValue("Bundle-SymbolicName");
        return name == null ? null : name.split(";")[0].trim();
    }

    private static void deleteTree(Path root) throws IOException {
        if (Files.exists(root)) {
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : files.sorted((a, b) -> b.compareTo(a)).collect(Collectors.toList())) {
                    Files.delete(file);
                }
            }
        }
    }
}
