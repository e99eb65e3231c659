/*
 * Receives Gerrit events as the site admin user and routes them. A ref update goes to the
 * commit-object creator as a direct push, and then to the notification dispatcher wrapped as a
 * push event. A merged change goes to the creator as a Gerrit submit. Every event other than a ref
 * update is also passed to the ORC lifecycle listener. Ref updates whose old and new revisions are
 * both the zero id are dropped before any handling. Start and stop are forwarded to the ORC
 * listener, which is obtained once from its provider at construction.
 */
package com.galroto.gerrit;

import com.galroto.gerrit.annotations.OrcNotificationsSupported;
import com.galroto.gerrit.commit_object.TeamForgeCommitObjectCreator;
import com.galroto.gerrit.events.PushNotificationEvent;
import com.galroto.gerrit.providers.SiteAdminUserProvider;
import com.galroto.gerrit.transports.orc.LifecycleEventListener;
import com.google.gerrit.common.UserScopedEventListener;
import com.google.gerrit.extensions.events.LifecycleListener;
import com.google.gerrit.server.CurrentUser;
import com.google.gerrit.server.events.ChangeMergedEvent;
import com.google.gerrit.server.events.Event;
import com.google.gerrit.server.events.RefUpdatedEvent;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import org.eclipse.jgit.lib.ObjectId;

@Singleton
class ChangeNotificationListener implements UserScopedEventListener, LifecycleListener {
  /**
   * Name of the all-zero object id, which Gerrit puts in oldRev for a created ref and in newRev
   * for a deleted one.
   */
  private static final String ZERO_REF = ObjectId.zeroId().getName();

  private final SiteAdminUserProvider siteAdmin;
  private final NotificationDispatcher dispatcher;
  private final PushNotificationEvent.Factory pushEventFactory;
  private final TeamForgeCommitObjectCreator creator;
  private final LifecycleEventListener orcEventListener;

  @Inject
  ChangeNotificationListener(
      NotificationDispatcher dispatcher, SiteAdminUserProvider integarionUser,
      PushNotificationEvent.Factory pushEventFactory,
      TeamForgeCommitObjectCreator creator,
      @OrcNotificationsSupported Provider<LifecycleEventListener> orcEventListenerProvider) {
    this.dispatcher = dispatcher;
    siteAdmin = integarionUser;
    this.pushEventFactory = pushEventFactory;
    this.creator = creator;
    // Resolved once here, so the same instance receives every forwarded event as well as the start
    // and stop calls.
    orcEventListener = orcEventListenerProvider.get();
  }

  @Override
  public void onEvent(Event event) {
    if (event instanceof RefUpdatedEvent) {
      RefUpdatedEvent refUpdateEvent = (RefUpdatedEvent) event;
      // Deleting a ref that never existed reports zero for both revisions. Such an event is
      // ignored entirely and forwarded nowhere.
      if (attemptToDeleteNonExistingRef(refUpdateEvent)) {
        return;
      }
      creator.handleDirectPush(refUpdateEvent);
      dispatcher.dispatch(pushEventFactory.create(refUpdateEvent));
      // Ref updates stop here and never reach the ORC listener.
      return;
    } else if (event instanceof ChangeMergedEvent) {
      creator.handleGerritSubmit((ChangeMergedEvent) event);
    }
    // Reached for merged changes after the creator has run, and for every event type not handled
    // above.
    orcEventListener.onEvent(event);
  }

  /**
   * Gerrit hands this listener the events the site admin account may see; it is registered in the
   * DynamicSet of UserScopedEventListener.
   */
  @Override
  public CurrentUser getUser() {
    return siteAdmin.get();
  }

  public void start() {
    orcEventListener.start();
  }

  public void stop() {
    orcEventListener.stop();
  }

  /**
   * Returns true in case of non existing ref deletion
   */
  private boolean attemptToDeleteNonExistingRef(RefUpdatedEvent refUpdateEvent) {
    // Example: oldRev and newRev both equal to ZERO_REF gives true. A normal deletion has a real
    // oldRev and gives false.
    return ZERO_REF.equals(refUpdateEvent.refUpdate.get().oldRev)
        && ZERO_REF.equals(refUpdateEvent.refUpdate.get().newRev);
  }
}
