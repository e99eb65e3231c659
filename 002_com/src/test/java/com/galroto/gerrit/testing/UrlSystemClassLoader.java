package com.galroto.gerrit.testing;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * System class loader of the in-process Gerrit tests: a URLClassLoader over the class path, as the
 * class loader of Java 8 was, since Gerrit 2.14 extends the class path of the loader that loaded it.
 */
public class UrlSystemClassLoader extends URLClassLoader {
    public UrlSystemClassLoader(ClassLoader appLoader) throws MalformedURLException {
        super(classPath(), appLoader.getParent());
    }

    private static URL[] classPath() throws MalformedURLException {
        String[] entries = System.getProperty("java.class.path").split(File.pathSeparator);
        URL[] urls = new URL[entries.length];
        for (int i = 0; i < entries.length; i++) {
            urls[i] = new File(entries[i]).toURI().toURL();
        }
        return urls;
    }

    // lets Gerrit add jars to this loader as it does to Java 8's
    @Override
    protected void addURL(URL url) {
        super.addURL(url);
    }
}
