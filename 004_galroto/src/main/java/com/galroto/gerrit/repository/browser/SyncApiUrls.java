package com.galroto.gerrit.repository.browser;

import com.galroto.gerrit.AbstractUrls;
import com.galroto.gerrit.annotations.GerritConfigurationHelper;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * Helper for API URLs of the synchronizer.
 */
@Singleton
public class SyncApiUrls extends AbstractUrls {
    @Inject
    protected SyncApiUrls(GerritConfigurationHelper configHelper) {
        super(configHelper.getSyncServerListenUrl());
    }

    /**
     * Builds the URL that asks the synchronizer to refresh the given user.
     */
    public String refreshUser(String username) {
        // For "user1" the path is "api/refresh/users/user1?synchronized=y", resolved against the
        // synchronizer's listen URL.
        return buildUrlTo(String.format(
            "api/refresh/users/%s?synchronized=y", username));
    }
}
