/*
 * Guice module whose only binding gives the site path from the GERRIT_SITE system property, or
 * "/opt/galroto/gerrit" when that property is unset.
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
        // As a singleton provider it is called once, so a later change to the property has no
        // effect.
        return System.getProperty("GERRIT_SITE", "/opt/galroto/gerrit");
    }
}
