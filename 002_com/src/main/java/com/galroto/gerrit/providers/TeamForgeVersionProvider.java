/*
 * Dispatches a caller-supplied callback to the variant that matches the TeamForge version reported
 * by the discoverer. Callers implement VersionSpecific with one method per version and pass it to
 * runOnVersion, which asks the discoverer for the version on every call.
 */
package com.galroto.gerrit.providers;

import com.galroto.gerrit.teamforge.TeamForgeVersionDiscoverer;
import com.google.inject.Singleton;

import javax.inject.Inject;

@Singleton
public class TeamForgeVersionProvider {

    private final TeamForgeVersionDiscoverer discoverer;

    @Inject
    TeamForgeVersionProvider(TeamForgeVersionDiscoverer discoverer) {
        this.discoverer = discoverer;
    }

    /**
     * VERSION_81 maps to runOnNextVersion. Any other constant raises a RuntimeException naming it,
     * and a null version fails at version.name().
     */
    public <T> T runOnVersion(VersionSpecific<T> versionSpecific) {
        final TeamForgeVersionDiscoverer.Version version = discoverer.get();

        if (TeamForgeVersionDiscoverer.Version.VERSION_81 ==  version) {
            return versionSpecific.runOnNextVersion();
        } else if (TeamForgeVersionDiscoverer.Version.VERSION_80 ==  version) {
            return versionSpecific.runOn80Version();
        } else if (TeamForgeVersionDiscoverer.Version.VERSION_70 ==  version) {
            return versionSpecific.runOn70Version();
        } else if (TeamForgeVersionDiscoverer.Version.VERSION_62 == version) {
            return versionSpecific.runOn62Version();
        } else {
            throw new RuntimeException(String.format("Unsupported version detected: %s", version.name()));
        }
    }

    /**
     * Each runOnVersion call invokes at most one of these methods.
     */
    public static interface VersionSpecific<T> {

        T runOn62Version();

        T runOn70Version();

        T runOn80Version();

        T runOnNextVersion();
    }
}
