/*
 * Normalizes ref names to full form: names not under "refs/" are taken as branches and prefixed,
 * so "master" becomes "refs/heads/master".
 */
package com.galroto.gerrit.transformers;

import com.google.gerrit.server.events.RefUpdatedEvent;
import com.google.inject.Singleton;

@Singleton
public class ShortRefToLongRefProvider {
    public String getLongRef(RefUpdatedEvent refUpdatedEvent) {
        // Reads the ref name from the event's refUpdate supplier.
        return getLongRef(refUpdatedEvent.refUpdate.get().refName);
    }

    public String getLongRef(String ref) {
        String result = ref;
        if (!ref.startsWith("refs/")) {
            result = "refs/heads/" + ref;
        }
        return result;
    }
}
