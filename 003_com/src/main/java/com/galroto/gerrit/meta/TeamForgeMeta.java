/*
 * Loads and stores a single historyProtection flag in project.config on the REF_TEAMFORGE ref of a
 * project repository, building on Gerrit's VersionedMetaData. The TeamForgeMetaData object is
 * taken from the TeamForgeMetaDataUpdate passed in. Loading therefore writes the flag into the
 * caller's own object, and saving writes back whatever value that object holds. A caller reads
 * through one of the read methods, changes the data, then saves with an update.
 */
package com.galroto.gerrit.meta;

import com.google.common.base.Strings;
import com.google.gerrit.server.git.VersionedMetaData;

import java.io.IOException;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.lib.ObjectId;

public class TeamForgeMeta extends VersionedMetaData {

    // Constants
    public static final String REF_TEAMFORGE = "refs/meta/teamforge";
    private static final String PROJECT_CONFIG = "project.config";
    private static final String PROJECT = "project";
    private static final String HISTORY_PROTECT = "historyProtection";

    /** Stores the metadata */
    private final TeamForgeMetaData tfMetaData;

    /** Read the database meta */
    public static TeamForgeMeta read(final TeamForgeMetaDataUpdate update)
            throws IOException, ConfigInvalidException {
        final TeamForgeMeta meta = new TeamForgeMeta(update);
        meta.load(update);
        return meta;
    }

    /** Read the database meta */
    public static TeamForgeMeta read(final TeamForgeMetaDataUpdate update, final ObjectId id)
            throws IOException, ConfigInvalidException {
        final TeamForgeMeta meta = new TeamForgeMeta(update);
        // Loads the config as of the given commit id instead of the current tip of the ref.
        meta.load(update, id);
        return meta;
    }

    /** This is a wrapper around the retrived metadata */
    public TeamForgeMeta(final TeamForgeMetaDataUpdate update) {
        // Shares the update's metadata object rather than copying it, so onLoad fills the same
        // instance that onSave later reads.
        this.tfMetaData = update.getTfMetaData();
    }

    @Override
    protected String getRefName() {
        return REF_TEAMFORGE;
    }

    /** Load config from refs/meta/teamforge */
    @Override
    protected void onLoad() throws IOException, ConfigInvalidException {
        final Config tfConfig = readConfig(PROJECT_CONFIG);
        final TeamForgeMetaData data = tfMetaData;

        // A missing key yields false.
        data.setHistoryProtect(tfConfig.getBoolean(PROJECT, HISTORY_PROTECT, false));
    }

    /** Save config to refs/meta/teamforge */
    @Override
    protected boolean onSave(final CommitBuilder commit) throws IOException, ConfigInvalidException {
        // Keeps a message already set on the update, such as the one from
        // TeamForgeMetaDataUpdateProvider, and fills in a default only when it is null or empty.
        if (Strings.isNullOrEmpty(commit.getMessage())) {
            commit.setMessage("Updated configuration from TeamFroge");
        }

        final TeamForgeMetaData data = tfMetaData;

        // Starts from the stored file so that entries other than historyProtection are kept when
        // it is saved.
        final Config tfConfig = readConfig(PROJECT_CONFIG);

        set(tfConfig, PROJECT, null, HISTORY_PROTECT, data.getHistoryProtect());
        saveConfig(PROJECT_CONFIG, tfConfig);
        // Returning true lets VersionedMetaData go on and create the commit.
        return true;
    }

}
