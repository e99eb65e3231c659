package com.galroto.gerrit.transformers;

import com.google.gerrit.server.data.RefUpdateAttribute;
import com.google.gerrit.server.events.RefUpdatedEvent;
import com.google.inject.Singleton;

/**
 * Utility class to get a long ref name from short ref name or RefUpdatedEvent. Long Ref has the
 * full ref name, e.g. "refs/heads/master", and a short one doesn't, e.g. "master"
 */
@Singleton
public class ShortRefToLongRefProvider {

    public String getLongRef(RefUpdatedEvent event) {
        return getLongRef(event.refUpdate.get().refName);
    }

    /**
     * Any name not under "refs/" is taken to be a branch. "master" becomes "refs/heads/master",
     * while "refs/tags/v1" is returned unchanged.
     */
    public String getLongRef(String shortRef) {
        String result = shortRef;
        if (!shortRef.startsWith("refs/")) {
            result = "refs/heads/" + shortRef;
        }
        return result;
    }
}
