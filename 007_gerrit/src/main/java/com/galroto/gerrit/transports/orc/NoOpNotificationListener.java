/*
 * Listener that ignores every event and does nothing on start or stop.
 */
package com.galroto.gerrit.transports.orc;

import com.google.gerrit.server.events.Event;

/**
 * No-op listener.
 *
 */
public class NoOpNotificationListener implements LifecycleEventListener {
  @Override
  public void onEvent(Event event) {

  }

  @Override
  public void start() {

  }

  @Override
  public void stop() {

  }
}
