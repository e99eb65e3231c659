/*
 * Guice wiring for the notification transport. It registers assisted-inject factories for tasks,
 * inputs, source providers, commit walkers and notification event types, and installs the named
 * loading caches. It binds the listener and the push dispatcher under the
 * OrcNotificationsSupported qualifier, so they are injected only where that qualifier is
 * requested. It also adds listeners to Gerrit's dynamic sets for ref updates and HEAD updates, and
 * provides one shared Gson.
 */
package com.galroto.gerrit.transports.orc;

import com.galroto.gerrit.annotations.GerritSshAddress;
import com.galroto.gerrit.annotations.OrcNotificationsSupported;
import com.galroto.gerrit.config.PushNotificationDispatcher;
import com.galroto.gerrit.events.ChangeAbandonedNotificationEvent;
import com.galroto.gerrit.events.ChangeMergedNotificationEvent;
import com.galroto.gerrit.events.ChangeRestoredNotificationEvent;
import com.galroto.gerrit.events.CommentAddedNotificationEvent;
import com.galroto.gerrit.events.DraftPublishedNotificationEvent;
import com.galroto.gerrit.events.PatchSetCreatedNotificationEvent;
import com.galroto.gerrit.events.ReviewerAddedNotificationEvent;
import com.galroto.gerrit.providers.GerritSshAddressProvider;
import com.google.gerrit.extensions.config.FactoryModule;
import com.google.gerrit.extensions.events.GitReferenceUpdatedListener;
import com.google.gerrit.extensions.events.HeadUpdatedListener;
import com.google.gerrit.extensions.registration.DynamicSet;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.inject.Provides;
import com.google.inject.Singleton;

public class OrcNotificationModule extends FactoryModule {

	@Override
	protected void configure() {
		// Each factory call makes Guice generate the Factory interface, whose create arguments
		// fill the @Assisted constructor parameters. For example,
		// OrcPushNotificationEvent.Factory.create(event, commits) supplies those two, and Guice
		// injects the converter.
		factory(OrcRabbitMqTransport.Factory.class);
		factory(OrcToolAndSakProjectConfigEnsurer.Factory.class);
		factory(OrcSourceToRabbitMqConfigTransformer.Factory.class);
		factory(RabbitMqTask.Factory.class);
		factory(OrcReviewTask.Factory.class);
		factory(OrcGitPushTask.Factory.class);
		factory(ReviewersInput.Factory.class);
		factory(FilesInput.Factory.class);
		factory(ReviewersAndFilesInput.Factory.class);
		factory(OrcToolProvider.Factory.class);
		factory(OrcReviewSourceProvider.Factory.class);
		factory(OrcGitPushSourceProvider.Factory.class);
		factory(OrcCommitSourceProvider.Factory.class);
		factory(OrcReviewEventsWorker.Factory.class);
		factory(ToCommonAncestor.Factory.class);
		factory(ToMergeSourceCommits.Factory.class);
		factory(MarkPullRequestParentsUninteresting.Factory.class);
		factory(PatchSetCreatedNotificationEvent.Factory.class);
		factory(ReviewerAddedNotificationEvent.Factory.class);
		factory(CommentAddedNotificationEvent.Factory.class);
		factory(ChangeAbandonedNotificationEvent.Factory.class);
		factory(ChangeRestoredNotificationEvent.Factory.class);
		factory(ChangeMergedNotificationEvent.Factory.class);
		factory(DraftPublishedNotificationEvent.Factory.class);
		factory(OrcPushNotificationEvent.Factory.class);
		// Each MODULE registers one named cache with its loader; the classes that inject a @Named
		// LoadingCache fail injection unless the matching module is installed here.
		install(OrcNotificationConfig.MODULE);
		install(RabbitMqDispatcher.MODULE);
		install(OrcRabbitMqProjectConfigCache.MODULE);
		install(OrcRabbitMqRepositoryConfigCache.MODULE);
		install(RepositoryToDefaultBranchCache.MODULE);
		install(OrcCommitSourceCache.MODULE);
		install(MergeCommitsCache.MODULE);
		// The Singleton scope makes the provider run once per injector, so every injection of the
		// annotated String shares one SSH address.
		bind(String.class)
				.annotatedWith(GerritSshAddress.class)
				.toProvider(GerritSshAddressProvider.class)
				.in(Singleton.class);
		// The binding has no scope of its own, but OrcNotificationListener is annotated
		// @Singleton, so one instance and one worker queue are shared.
		bind(LifecycleEventListener.class)
				.annotatedWith(OrcNotificationsSupported.class)
				.to(OrcNotificationListener.class);
		bind(PushNotificationDispatcher.class)
				.annotatedWith(OrcNotificationsSupported.class)
				.to(OrcPushNotificationDispatcher.class);
		// RepositoryToDefaultBranchCache is both installed as a cache module above and registered
		// as a HEAD listener here.
		DynamicSet.bind(binder(), GitReferenceUpdatedListener.class).to(RefsMetaTeamforgeUpdateListener.class);
		DynamicSet.bind(binder(), HeadUpdatedListener.class).to(RepositoryToDefaultBranchCache.class);

	}

	@Provides
	@Singleton
	Gson getGson() {
		GsonBuilder builder = new GsonBuilder();
		// With this policy a field named commitsToUpdate is written to JSON as commits_to_update.
		builder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
		return builder.create();
	}
}
