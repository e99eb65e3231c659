/*
 * Guice module that supplies the @GerritSitePath string as a singleton, read from the GERRIT_SITE
 * JVM system property and falling back to /opt/galroto/gerrit.
 */
package com.galroto.gerrit;

import com.galroto.gerrit.annotations.GerritSitePath;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;

public class MappingsStandaloneModule extends AbstractModule {

    @Override
    protected void configure() {
    }

    @Provides
    @Singleton
    @GerritSitePath
    String getGerritSitePath() {
        return System.getProperty("GERRIT_SITE",
                "/opt/galroto/gerrit");
    }
}
