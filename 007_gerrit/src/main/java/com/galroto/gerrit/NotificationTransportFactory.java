/*
 * Builds transports by type and reports which types and addresses it accepts.
 */
package com.galroto.gerrit;

public interface NotificationTransportFactory {
  boolean canHandle(String type);

  boolean canAdd(String type, String address);

  NotificationTransport create(String type);
}
