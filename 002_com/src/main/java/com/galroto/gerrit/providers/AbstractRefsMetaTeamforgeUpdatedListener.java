/*
 * Filters Git reference update events down to the exact ref refs/meta/teamforge and forwards only
 * those to the subclass hook. Updates to any other ref, including refs/meta/config, are ignored.
 */
package com.galroto.gerrit.providers;

import com.google.gerrit.extensions.events.GitReferenceUpdatedListener;

public abstract class AbstractRefsMetaTeamforgeUpdatedListener implements
        GitReferenceUpdatedListener {
    @Override
    public void onGitReferenceUpdated(Event event) {
        if ("refs/meta/teamforge".equals(event.getRefName())) {
            onRefsMetaTeamforgeUpdated(event);
        }
    }

    protected abstract void onRefsMetaTeamforgeUpdated(Event event);
}
