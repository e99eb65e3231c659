/*
 * Contract for passing a serialized ref-update event, together with the commits to update, on to a
 * dispatcher.
 */
package com.galroto.gerrit.config;

import com.galroto.gerrit.commit_object.CommitObjectSpecificationCreator;
import com.galroto.gerrit.commit_object.GerritRevUpdatesCachedQueue;

public interface PushNotificationDispatcher {
    
    /**
     * Shared implementation whose dispatch ignores its arguments and returns at once.
     */
    public static final PushNotificationDispatcher NO_OP = new PushNotificationDispatcher() {
        
        @Override
        public void dispatch(GerritRevUpdatesCachedQueue.SerializableGerritRevUpdateEvent event,
                CommitObjectSpecificationCreator.CommitsToUpdate commitsToUpdate) {
            // we do nothing here
        }
    };

    void dispatch(GerritRevUpdatesCachedQueue.SerializableGerritRevUpdateEvent event,
            CommitObjectSpecificationCreator.CommitsToUpdate commitsToUpdate);

}
