/*
 * Contract for a delivery channel that acts on one notification event.
 */
package com.galroto.gerrit;

public interface NotificationTransport {
  public void process(NotificationEvent event);
}
