/*
 * Invalidates the cached ORC RabbitMQ repository configuration of a project whenever the abstract
 * parent reports that project's meta ref as updated, so the next lookup does not reuse the old
 * entry.
 */
package com.galroto.gerrit.transports.orc;

import com.galroto.gerrit.providers.AbstractRefsMetaTeamforgeUpdatedListener;
import com.google.gerrit.extensions.events.GitReferenceUpdatedListener;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class RefsMetaTeamforgeUpdateListener extends AbstractRefsMetaTeamforgeUpdatedListener {

    private final OrcRabbitMqRepositoryConfigCache repoConfigCache;

    @Inject
    RefsMetaTeamforgeUpdateListener(OrcRabbitMqRepositoryConfigCache repoConfigCache) {
        this.repoConfigCache = repoConfigCache;
    }

    @Override
    protected void onRefsMetaTeamforgeUpdated(GitReferenceUpdatedListener.Event event) {
        repoConfigCache.invalidate(event.getProjectName());
    }
}
