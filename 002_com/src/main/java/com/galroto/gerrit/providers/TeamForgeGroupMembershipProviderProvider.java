/*
 * Selects the TeamForgeGroupMembershipProvider implementation through AbstractProviderProvider,
 * based on the TeamForge version and the web environment.
 */
package com.galroto.gerrit.providers;

import com.galroto.gerrit.WebEnv;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class TeamForgeGroupMembershipProviderProvider extends AbstractProviderProvider<TeamForgeGroupMembershipProvider> {

    @Inject
    TeamForgeGroupMembershipProviderProvider(WebEnv env, TeamForgeVersionProvider versionProvider) {
        // The first two implementation slots both use the 62And70 provider and the last one uses
        // the 80 provider.
        super(versionProvider, env, TeamForgeGroupMembership62And70Provider.class, TeamForgeGroupMembership62And70Provider.class, TeamForgeGroupMembership80Provider.class);
    }
}
