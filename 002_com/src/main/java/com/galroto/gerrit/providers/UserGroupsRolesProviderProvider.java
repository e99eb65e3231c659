/*
 * Supplies the UserGroupsRolesProvider implementation by passing the version provider, the web
 * environment and the 6.2 and 7.0 implementation classes to AbstractProviderProvider, which makes
 * the choice.
 */
package com.galroto.gerrit.providers;

import com.galroto.gerrit.WebEnv;
import com.google.inject.Singleton;

import javax.inject.Inject;

@Singleton
public class UserGroupsRolesProviderProvider extends
        AbstractProviderProvider<UserGroupsRolesProvider> {

    @Inject
    UserGroupsRolesProviderProvider(TeamForgeVersionProvider versionProvider,
            WebEnv env) {
        super(
                versionProvider,
                env,
                TeamForge62UserGroupsRolesProvider.class,
                TeamForge70UserGroupsRolesProvider.class
        );
    }
}
