package com.galroto.gerrit.caches;

import com.galroto.gerrit.annotations.ConfigurationModuleHelper;
import com.google.inject.AbstractModule;
import com.google.inject.Inject;

/**
 * Guice Module used to create all of the various caches used by the
 * TeamForge/Gerrit Connector. If you wish to add a new cache, it should be added here
 * to keep all of the caches in one place (generally speaking).
 *
 */
public class CommonCacheModule extends AbstractModule {

    private final ConfigurationModuleHelper configHelper;

    @Inject
    CommonCacheModule(ConfigurationModuleHelper configHelper) {
        this.configHelper = configHelper;
    }

    @Override
    protected void configure() {
        // SshKeyLoader is supplied by a provider; CredentialsCache uses it as the loader of the
        // public_key cache.
        bind(SshKeyLoader.class).toProvider(SshKeyLoaderProvider.class);

        install(RoleDataCache.MODULE);
        install(RoleRowsCache.MODULE);
        install(UserGroupsCache.MODULE);
        install(SiteWideRolesCache.MODULE);
        install(TeamForgeProjectCache.MODULE);
        install(UserProjectsListCache.MODULE);
        install(UserGroupDataNameCache.MODULE);
        install(UserSiteWideRolesCache.MODULE);
        install(DefaultAccessRoleRowsCache.MODULE);
        install(DefaultAccessClustersListCache.MODULE);
        install(UserGroupMappingCache.MODULE);

        // ProjectAdminRolesCache gets its cache binding only when project hierarchy sync is
        // switched on.
        if (configHelper.getSyncProjectHerarchy()) {
            install(ProjectAdminRolesCache.MODULE);
        }

        // All three credential-related caches expire on the same credential cache timeout.
        install(CredentialsCache.module(configHelper.getCredentialCacheTimeOut()));
        install(UserMembershipsCache.module(configHelper.getCredentialCacheTimeOut()));
        install(UserDataCache.module(configHelper.getCredentialCacheTimeOut()));
    }
}
