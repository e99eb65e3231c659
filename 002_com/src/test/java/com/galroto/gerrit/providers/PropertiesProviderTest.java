/*
 * Gets PropertiesProvider from a Guice assisted-inject factory. Checks that the file path given to
 * the factory decides which properties are loaded, and that a path to a missing file yields an
 * empty set instead of an error.
 */
package com.galroto.gerrit.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.assistedinject.FactoryModuleBuilder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * PropertiesProvider comes from its assisted factory, given the file name.
 */
public class PropertiesProviderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds a new injector on every call. FactoryModuleBuilder generates the Factory
     * implementation, which passes the path on as the assisted argument.
     */
    private static PropertiesProvider.Factory factory() {
        return Guice.createInjector(new AbstractModule() {
            @Override
            protected void configure() {
                install(new FactoryModuleBuilder().build(PropertiesProvider.Factory.class));
            }
        }).getInstance(PropertiesProvider.Factory.class);
    }

    @Test
    public void readsTheNamedFile() throws Exception {
        File file = tmp.newFile("a.properties");
        Files.write(file.toPath(), "key = value\n".getBytes(StandardCharsets.UTF_8));
        assertEquals("value", factory().get(file.getPath()).get().getProperty("key"));
    }

    @Test
    public void missingFileGivesNoProperties() {
        // This path names a file that is never created inside the temporary folder.
        assertTrue(factory().get(new File(tmp.getRoot(), "none").getPath()).get().isEmpty());
    }
}
