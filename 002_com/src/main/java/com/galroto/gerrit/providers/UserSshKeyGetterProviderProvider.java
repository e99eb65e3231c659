/*
 * Supplies the UserSshKeyGetter implementation by passing the version provider, the web
 * environment and the 6.2 and 7.0 getter classes to AbstractProviderProvider, which selects
 * between them.
 */
package com.galroto.gerrit.providers;

import com.galroto.gerrit.WebEnv;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class UserSshKeyGetterProviderProvider extends
        AbstractProviderProvider<UserSshKeyGetter> {

    @Inject
    UserSshKeyGetterProviderProvider(TeamForgeVersionProvider versionProvider,
            WebEnv env) {
        super(
                versionProvider,
                env,
                UserSshKeyGetter62Provider.class,
                UserSshKeyGetter70Provider.class);
    }
}
