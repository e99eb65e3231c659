/*
 * Sends push notifications. It wraps a rev update and its commits to update in a push event. It
 * then asks the notification config for the transport matching the event's project and GIT_PUSH
 * queue, and passes the event to that transport. When no transport resolves, the notification is
 * dropped without logging or error.
 */
package com.galroto.gerrit.transports.orc;

import com.galroto.gerrit.commit_object.CommitObjectSpecificationCreator;
import com.galroto.gerrit.commit_object.GerritRevUpdatesCachedQueue;
import com.galroto.gerrit.config.PushNotificationDispatcher;
import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class OrcPushNotificationDispatcher implements
		PushNotificationDispatcher {

	private final OrcNotificationConfig transportProvider;
	private final OrcPushNotificationEvent.Factory eventFactory;

	@Inject
	OrcPushNotificationDispatcher(
			OrcNotificationConfig transportProvider,
			OrcPushNotificationEvent.Factory eventFactory) {
		this.transportProvider = transportProvider;
		this.eventFactory = eventFactory;
	}

	@Override
	public void dispatch(GerritRevUpdatesCachedQueue.SerializableGerritRevUpdateEvent event,
			CommitObjectSpecificationCreator.CommitsToUpdate commitsToUpdate) {
		OrcPushNotificationEvent notificationEvent = eventFactory.create(event, commitsToUpdate);
		Optional<OrcRabbitMqTransport> transport = transportProvider.get(notificationEvent);
		if(transport.isPresent()) {
			// The same event that selected the transport is processed, so its queue type matches
			// the one the transport was resolved for.
			transport.get().process(notificationEvent);
		}
	}

}
