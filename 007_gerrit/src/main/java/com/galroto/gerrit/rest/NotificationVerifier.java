/*
 * Decides whether a transport id can be added to a project by asking each registered
 * NotificationTransportFactory in turn. It returns true at the first factory that both handles the
 * id and accepts adding it. canAdd is called only after canHandle is true, and with no factories
 * registered the answer is false.
 */
package com.galroto.gerrit.rest;

import com.galroto.gerrit.NotificationTransportFactory;
import com.google.gerrit.extensions.registration.DynamicSet;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class NotificationVerifier {
    private final DynamicSet<NotificationTransportFactory> transports;

    @Inject
    NotificationVerifier(DynamicSet<NotificationTransportFactory> transports) {
        this.transports = transports;
    }

    public boolean verify(String projectName, String transportId) {
        for (NotificationTransportFactory transport : transports) {
            if (transport.canHandle(transportId) &&
                transport.canAdd(projectName, transportId)) {
                return true;
            }
        }

        // only return true if at least one of the registered transports can handle
        // it.
        return false;
    }
}
