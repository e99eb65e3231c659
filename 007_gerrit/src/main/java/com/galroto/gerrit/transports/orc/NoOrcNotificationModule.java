/*
 * Binds the OrcNotificationsSupported-qualified listener and push dispatcher to no-op versions, so
 * injection points that ask for them still resolve.
 */
package com.galroto.gerrit.transports.orc;

import com.galroto.gerrit.annotations.OrcNotificationsSupported;
import com.galroto.gerrit.config.PushNotificationDispatcher;
import com.google.gerrit.extensions.config.FactoryModule;

/**
 * Provides no-op implementations of ORC notification submission API.
 *
 */
public class NoOrcNotificationModule extends FactoryModule {
    @Override
    protected void configure() {
        bind(LifecycleEventListener.class).annotatedWith(OrcNotificationsSupported.class).to(NoOpNotificationListener.class);
        // toInstance makes every injection receive the single NO_OP dispatcher object.
        bind(PushNotificationDispatcher.class).annotatedWith(OrcNotificationsSupported.class).toInstance(PushNotificationDispatcher.NO_OP);
    }
}
