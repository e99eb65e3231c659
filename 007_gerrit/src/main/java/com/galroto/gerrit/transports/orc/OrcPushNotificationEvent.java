/*
 * Push notification event carrying a Gerrit rev update and the commits computed for it. The
 * project name comes from the update, and the queue type is always GIT_PUSH, which steers the
 * lookups in OrcNotificationConfig to the git-push config. Building the payload is delegated to an
 * injected converter that receives the whole event, so getOrcData calls the converter again on
 * each call rather than storing a result.
 */
package com.galroto.gerrit.transports.orc;

import com.galroto.gerrit.commit_object.CommitObjectSpecificationCreator;
import com.galroto.gerrit.commit_object.GerritRevUpdatesCachedQueue;
import com.galroto.gerrit.events.OrcEvent;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

public class OrcPushNotificationEvent implements OrcEvent {

	public final GerritRevUpdatesCachedQueue.SerializableGerritRevUpdateEvent event;
	public final CommitObjectSpecificationCreator.CommitsToUpdate commitsToUpdate;
	private final PushNotificationToOrcGitPushData converter; 

	@Inject
	OrcPushNotificationEvent(
			PushNotificationToOrcGitPushData converter,
			@Assisted GerritRevUpdatesCachedQueue.SerializableGerritRevUpdateEvent event,
			@Assisted CommitObjectSpecificationCreator.CommitsToUpdate commitsToUpdate) {
		this.converter = converter;
		this.event = event;
		this.commitsToUpdate = commitsToUpdate;
	}

	@Override
	public Optional<OrcData> getOrcData() {
		return converter.apply(this);
	}

	@Override
	public QueueType getQueueType() {
		return QueueType.GIT_PUSH;
	}

	@Override
	public String toString() {
		// Lists only project, ref, user, both revisions and the commit status; the converter and
		// the full commit data are left out.
		return MoreObjects.toStringHelper(this)
				.add("event.project", event.project)
				.add("event.refName", event.refName)
				.add("event.username", event.username)
				.add("event.newRev", event.newRev)
				.add("event.oldRev", event.oldRev)
				.add("commitsToUpdate.status", commitsToUpdate.status)
				.toString();
	}

	@Override
	public String getProjectName() {
		return event.project;
	}

	public interface Factory {
		OrcPushNotificationEvent create(GerritRevUpdatesCachedQueue.SerializableGerritRevUpdateEvent event,
				CommitObjectSpecificationCreator.CommitsToUpdate commitsToUpdate);
	}

}
