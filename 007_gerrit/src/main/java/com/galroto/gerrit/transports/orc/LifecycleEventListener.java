package com.galroto.gerrit.transports.orc;

import com.google.gerrit.common.EventListener;
import com.google.gerrit.extensions.events.LifecycleListener;

/**
 * Interface combining all lifecycle and event listener interfaces to be more useful for guice
 * injection.
 *
 */
public interface LifecycleEventListener extends EventListener, LifecycleListener {}
