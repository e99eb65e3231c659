/*
 * Exposes the forum transport to the plugin: ids with the "forum" prefix are claimed, adding one
 * is allowed only if the verifier finds the forum in the project's forum list, and creation goes
 * through the assisted factory.
 */
package com.galroto.gerrit.transports.forum;

import com.galroto.gerrit.NotificationTransport;
import com.galroto.gerrit.NotificationTransportFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class TeamForgeForumNotificationTransportFactory implements
	NotificationTransportFactory {

    private final TeamForgeForumNotificationTransport.Factory factory;
    private final TeamForgeForumVerifier verifier;

    @Inject
    TeamForgeForumNotificationTransportFactory(TeamForgeForumVerifier verifier,
	    TeamForgeForumNotificationTransport.Factory factory) {
	this.verifier = verifier;
	this.factory = factory;
    }

    @Override
    public boolean canHandle(String forumId) {
	// Case-sensitive, so an id such as "Forum1" is not handled here.
	return forumId.startsWith("forum");
    }

    @Override
    public boolean canAdd(String projectName, String transportId) {
	return verifier.verify(projectName, transportId);
    }

    @Override
    public NotificationTransport create(String forumId) {
	return factory.create(forumId);
    }

}
