/*
 * Removes the access sections of a project's configuration, marks the project hidden, and commits
 * the change as a metadata update. When hierarchy sync is on and the project is a parent project,
 * its own parent is cleared in the same commit. Saving goes through RepositoryConfigSaver, which
 * serialises commits per project. A save failure is logged, not thrown, so clean returns normally
 * even when nothing was written.
 */
package com.galroto.gerrit.workers;

import com.galroto.gerrit.annotations.TeamForgeSyncProjectHierarchy;
import com.galroto.gerrit.predicates.IsParentProject;
import com.galroto.gerrit.providers.MetaDataUpdateProvider;
import com.google.gerrit.common.data.AccessSection;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.git.MetaDataUpdate;
import com.google.gerrit.server.git.ProjectConfig;
import com.google.gerrit.server.project.ProjectState;
import com.google.inject.Inject;

import java.io.IOException;
import java.util.Collection;

import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used to remove all access sections from current project
 *
 */
@Singleton
public class AccessSectionCleaner {

    private static final Logger LOG = LoggerFactory
            .getLogger(AccessSectionCleaner.class);

    /**
     * Commit message used for the metadata update that records the removal.
     */
    private static final String PROJECT_DELETE_MSG = "Remove all access rights because project does not exist in TeamForge";
    private final RepositoryConfigSaver configSaver;
    private final MetaDataUpdateProvider metaDataUpdateProvider;
    private final IsParentProject isParentProject;
    /**
     * Bound through the TeamForgeSyncProjectHierarchy qualifier; when false, the parent of a
     * removed project is left untouched.
     */
    private final boolean syncProjectsHierarchy;

    @Inject
    AccessSectionCleaner(final RepositoryConfigSaver configSaver,
            final MetaDataUpdateProvider metaDataUpdateProvider,
            final IsParentProject isParentProject,
            @TeamForgeSyncProjectHierarchy final boolean syncProjectsHierarchy) {
        this.configSaver = configSaver;
        this.metaDataUpdateProvider = metaDataUpdateProvider;
        this.isParentProject = isParentProject;
        this.syncProjectsHierarchy = syncProjectsHierarchy;
    }

    /**
     * Removes all access sections
     * @param projectState current project state
     */
    public void clean(final ProjectState projectState) {

        final ProjectConfig config = projectState.getConfig();
        Collection<AccessSection> currentSections = config.getAccessSections();
        // Each section that getAccessSections returns is removed from the same config object that
        // is later committed.
        for (AccessSection section : currentSections) {
            config.remove(section);
        }
        Project project = projectState.getProject();
        project.setState(com.google.gerrit.extensions.client.ProjectState.HIDDEN);
        Project.NameKey removed = project.getNameKey();
        // The parent change is made before saving so it lands in the same commit as the section
        // removal.
        handleRemovedParentProject(removed, config);
        // Both failure types are logged the same way, so a caller cannot tell a lock conflict from
        // another I/O error.
        try {
            saveChanges(removed, config);
        } catch (IOException e) {
            logError(removed, e);
        } catch (RepositoryConfigSaver.LockFailureException e) {
            logError(removed, e);
        }
    }

    private void logError(Project.NameKey removed, Exception e) {
        String msg = String
                .format("Cannot remove access sections from project %s.",
                        removed.get());
        LOG.error(msg, e);
    }

    private void handleRemovedParentProject(final Project.NameKey name,
            final ProjectConfig config) {
        // With hierarchy sync off, the project keeps its parent.
        if (!syncProjectsHierarchy) {
            return;
        }
        // Only a project that IsParentProject accepts has its parent name cleared. The cast to
        // String selects the setter overload that takes a name.
        if (isParentProject.apply(name)) {
            config.getProject().setParentName((String) null);
        }
    }

    private void saveChanges(Project.NameKey removed,
            ProjectConfig config) throws IOException, RepositoryConfigSaver.LockFailureException {
        MetaDataUpdate update = metaDataUpdateProvider.get(
                removed, PROJECT_DELETE_MSG);
        // The project passed to the saver is the config's own, so its name picks the per-project
        // semaphore and the cache entry to evict.
        configSaver.save(update, config, config.getProject());
    }


}
