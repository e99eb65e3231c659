/*
 * For each project name returned by the dereplicated-projects provider, fetches its cached state,
 * passes that state to the access-section cleaner, and then evicts the name from the project
 * cache. As a Runnable it does nothing by itself; whatever schedules it decides when cleanup
 * happens, and each run reads the provider's current list again.
 */
package com.galroto.gerrit.replication.slave;

import com.galroto.gerrit.workers.AccessSectionCleaner;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.project.ProjectCache;
import com.google.gerrit.server.project.ProjectState;
import com.google.inject.Singleton;

import javax.inject.Inject;

/**
 * Cleans the access sections of projects that are no longer replicated and evicts them from the project cache.
 */
@Singleton
public class RemoveDereplicatedProjects implements Runnable {

    private final DereplicatedProjectsProvider dereplicatedProjectsProvider;
    private final ProjectCache projectCache;
    private final AccessSectionCleaner sectionCleaner;

    @Inject
    RemoveDereplicatedProjects(DereplicatedProjectsProvider dereplicatedProjectsProvider,
            ProjectCache projectCache, AccessSectionCleaner sectionCleaner) {
        this.dereplicatedProjectsProvider = dereplicatedProjectsProvider;
        this.projectCache = projectCache;
        this.sectionCleaner = sectionCleaner;
    }

    @Override
    public void run() {
        Iterable<Project.NameKey> dereplicatedProjects = dereplicatedProjectsProvider.get();
        for (Project.NameKey project : dereplicatedProjects) {
            ProjectState projectState = projectCache.get(project);
            sectionCleaner.clean(projectState);
            // Eviction comes after cleaning so the cleaner works on the state fetched just above;
            // the next cache lookup of this project has to load it again.
            projectCache.evict(project);
        }
    }
}
