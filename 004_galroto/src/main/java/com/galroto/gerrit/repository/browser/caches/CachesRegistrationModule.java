/*
 * Installs the Gerrit-visible registrations of both plugin caches, plus the module of an extended
 * repository data provider.
 */
package com.galroto.gerrit.repository.browser.caches;

import com.galroto.gerrit.providers.TeamForgeExtendedRepositoryDataProvider;
import com.google.inject.AbstractModule;

public class CachesRegistrationModule extends AbstractModule {

	@Override
	protected void configure() {
		install(LastCommitCache.GERRIT_VISIBILITY_MODULE);
		install(BranchDivergenceCache.GERRIT_VISIBILITY_MODULE);
		install(TeamForgeExtendedRepositoryDataProvider.MODULE);
	}
}
