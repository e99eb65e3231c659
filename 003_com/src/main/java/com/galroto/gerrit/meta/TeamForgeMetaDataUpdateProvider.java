/*
 * Builds a TeamForgeMetaDataUpdate for a project that is attributed to the site admin user. The
 * Server factory first sets the server identity. This provider then replaces the committer with
 * the admin's identity at the current time and default time zone, and sets the admin as author. It
 * also stores the commit message, which TeamForgeMeta.onSave keeps when it is not empty.
 */
package com.galroto.gerrit.meta;

import com.galroto.gerrit.providers.SiteAdminUserProvider;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.IdentifiedUser;
import com.google.inject.Inject;

import java.io.IOException;
import java.util.Date;
import java.util.TimeZone;

import org.eclipse.jgit.errors.RepositoryNotFoundException;

public class TeamForgeMetaDataUpdateProvider {

    private final TeamForgeMetaDataUpdate.Server tfMetaDataFactory;
    private final SiteAdminUserProvider siteAdminUserProvider;

    @Inject
    TeamForgeMetaDataUpdateProvider(
            final TeamForgeMetaDataUpdate.Server tfMetaDataFactory,
            final SiteAdminUserProvider siteAdminUserProvider) {

        this.tfMetaDataFactory = tfMetaDataFactory;
        this.siteAdminUserProvider = siteAdminUserProvider;
    }

    public TeamForgeMetaDataUpdate get(
            final Project.NameKey nameKey, final TeamForgeMetaData metadata, final String msg)
            throws RepositoryNotFoundException, IOException {
        TeamForgeMetaDataUpdate dataUpdate = tfMetaDataFactory.create(nameKey, metadata);
        IdentifiedUser user = siteAdminUserProvider.get();
        dataUpdate.getCommitBuilder().setCommitter(user.newCommitterIdent(new Date(), TimeZone.getDefault()));
        dataUpdate.setAuthor(user);
        dataUpdate.setMessage(msg);
        return dataUpdate;
    }

}
