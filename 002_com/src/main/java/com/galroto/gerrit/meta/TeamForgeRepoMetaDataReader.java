/*
 * Loads TeamForge repository metadata from the file teamforge-repo.metadata on refs/meta/teamforge
 * into a caller-owned TeamForgeRepoMetaData. The static read builds a reader on the accessor's
 * metadata object and calls the inherited load. That load reads the ref and then calls onLoad,
 * which copies six keys of the metadata section. Writing is refused, because onSave always throws.
 */
package com.galroto.gerrit.meta;

import com.google.gerrit.server.git.VersionedMetaData;

import java.io.IOException;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.Config;

/**
 * Read-only access to the TeamForge-specific information stored in a project's
 * refs/meta/teamforge configuration.
 */
public class TeamForgeRepoMetaDataReader extends VersionedMetaData  {
    protected static final String META_DATA = "teamforge-repo.metadata";

    /**
     * Needed to serialize/deserialize and access the TF specific Gerrit metadata.
     */
    protected final TeamForgeRepoMetaData metaData;

    /* Metadata configuration */
    protected static final String REPO_ID_KEY = "repoId";
    protected static final String REPO_PATH = "repoPath";
    protected static final String REPO_TITLE = "repoTitle";
    protected static final String REPO_DIR = "repoDirectory";
    protected static final String PROJECT_ID_KEY = "projectId";
    protected static final String PROJECT_PATH_KEY = "projectPath";
    protected static final String META_SECTION = "metadata";

    /**
     * Loading goes through the accessor, so an IOException or ConfigInvalidException from reading
     * the ref or parsing the file reaches the caller unchanged.
     */
    static TeamForgeRepoMetaDataReader read(
        TeamForgeRepoMetaDataAccessor accesser
    ) throws IOException, ConfigInvalidException {
        TeamForgeRepoMetaDataReader r = new TeamForgeRepoMetaDataReader(accesser.getTfMetaData());
        r.load(accesser);
        return r;
    }

    protected TeamForgeRepoMetaDataReader(final TeamForgeRepoMetaData metaData) {
        this.metaData = metaData;
    }


    @Override
    protected String getRefName() {
        return "refs/meta/teamforge";
    }

    @Override
    protected void onLoad() throws IOException, ConfigInvalidException {
        // Every key is read from section metadata with no subsection. A key absent from the file
        // is handed to its setter as null.
        Config projectConfig = readConfig(META_DATA);

        metaData.setRepoId(projectConfig.getString(META_SECTION, null, REPO_ID_KEY));
        metaData.setPath(projectConfig.getString(META_SECTION, null, REPO_PATH));
        metaData.setTitle(projectConfig.getString(META_SECTION, null, REPO_TITLE));
        metaData.setDirectory(projectConfig.getString(META_SECTION, null, REPO_DIR));
        metaData.setProjectId(projectConfig.getString(META_SECTION, null, PROJECT_ID_KEY));
        metaData.setProjectPath(projectConfig.getString(META_SECTION, null, PROJECT_PATH_KEY));
    }

    /**
     * Throws instead of returning false, so any attempt to commit through this class fails.
     */
    @Override
    protected boolean onSave(CommitBuilder commit) throws IOException,
        ConfigInvalidException {
        throw new UnsupportedOperationException(
            "teamforge-repo.metadata is read only! Only TeamForge Sync plugin can modify those data.");
    }
}
