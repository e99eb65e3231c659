/*
 * Maps TeamForgeSharedState to the file state.config on refs/meta/teamforge and back. Both read
 * methods wrap the state held by a TeamForgeSharedStateUpdate. One loads the ref's current tip and
 * the other loads a given commit, after which onLoad copies the version and service ids into that
 * state. Saving through the inherited commit flow calls onSave, which writes the state's current
 * values over the stored file.
 */
package com.galroto.gerrit.meta;

import com.galroto.gerrit.teamforge.TeamForgeVersionDiscoverer;
import com.google.common.base.Strings;
import com.google.gerrit.server.git.VersionedMetaData;

import java.io.IOException;
import java.util.Map;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.lib.ObjectId;

/**
 * Access to the TeamForge-specific information stored in a project's
 * refs/meta/teamforge configuration.
 */
public class TeamForgeSharedStateConfig extends VersionedMetaData  {

    private static final String STATE_CONFIG = "state.config";
    private static final String ID = "id";
    private static final String VALUE = "value";
    private static final String VERSION = "version";
    private static final String SHARED_SECTION = "shared";

    /**
     * Needed to serialize/deserialize and access the TF specific Gerrit metadata.
     */
    private final TeamForgeSharedState tfSharedState;

    public static TeamForgeSharedStateConfig read(TeamForgeSharedStateUpdate update)
            throws IOException, ConfigInvalidException {
        TeamForgeSharedStateConfig r = new TeamForgeSharedStateConfig(update);
        r.load(update);
        return r;
    }

    public static TeamForgeSharedStateConfig read(TeamForgeSharedStateUpdate update, ObjectId id)
            throws IOException, ConfigInvalidException {
        TeamForgeSharedStateConfig r = new TeamForgeSharedStateConfig(update);
        r.load(update, id);
        return r;
    }

    private TeamForgeSharedStateConfig(TeamForgeSharedStateUpdate update) {
        this.tfSharedState = update.getSharedState();
    }

    @Override
    protected String getRefName() {
        return "refs/meta/teamforge";
    }

    @Override
    protected void onLoad() throws IOException, ConfigInvalidException {
        final Config cfg = readConfig(STATE_CONFIG);
        TeamForgeSharedState metaData = this.tfSharedState;
        // A missing value falls back to VERSION_62. The id is passed on as read, null included,
        // and setVersion turns null into an empty string.
        metaData.setVersion(
                cfg.getString(SHARED_SECTION, VERSION, ID),
                cfg.getEnum(SHARED_SECTION, VERSION, VALUE, TeamForgeVersionDiscoverer.Version.VERSION_62));
        
        // Each subsection other than version names a service. For example, [shared "scm"] with id
        // = s1 adds scm -> s1, while a subsection whose id is missing or empty adds nothing.
        // Entries already in the map are kept or overwritten, never cleared.
        for (String subSection: cfg.getSubsections(SHARED_SECTION)) {
            if (VERSION.equals(subSection))
                continue;

            final String id = cfg.getString(SHARED_SECTION, subSection, ID);
            if (!Strings.isNullOrEmpty(id))
                metaData.serviceIds.put(subSection, id);
        }
    }

    @Override
    protected boolean onSave(CommitBuilder commit) throws IOException,
        ConfigInvalidException {

        if (Strings.isNullOrEmpty(commit.getMessage()))
            commit.setMessage("Updated TeamForge services status\n");

        final TeamForgeSharedState state = this.tfSharedState;
        // Starting from the stored file keeps any keys this method does not set, so a service no
        // longer in the map keeps its old id in the file.
        final Config cfg = readConfig(STATE_CONFIG);
        cfg.setString(SHARED_SECTION, VERSION, ID, state.getVersionId());
        cfg.setEnum(SHARED_SECTION, VERSION, VALUE, state.getVersion());

        for (Map.Entry<String, String> entry: state.serviceIds.entrySet()) {
            cfg.setString(SHARED_SECTION, entry.getKey(), ID, entry.getValue());
        }
        saveConfig(STATE_CONFIG, cfg);

        return true;
    }



}
