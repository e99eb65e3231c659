/*
 * SSH command, open only to the "gerrit" user, that looks a project up in the project cache,
 * passes its cached state to AccessSectionCleaner.clean, and then evicts the project from the
 * cache. A name with no cache entry fails with exit code 1 before the cleaner or the eviction
 * runs.
 */
package com.galroto.gerrit.replication.slave.ssh;

import com.galroto.gerrit.workers.AccessSectionCleaner;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.IdentifiedUser;
import com.google.gerrit.server.project.ProjectCache;
import com.google.gerrit.server.project.ProjectState;
import com.google.gerrit.sshd.CommandMetaData;
import com.google.gerrit.sshd.SshCommand;
import com.google.inject.Inject;
import com.google.inject.Provider;

import org.kohsuke.args4j.Option;

@CommandMetaData(name = "remove-project",
                 description = "Removes project from Gerrit")
public class RemoveProjectCommand extends SshCommand {

    /**
     * Marked required, so args4j rejects the command before run when -p is missing.
     */
    @Option(name = "-p", aliases = {"--project"}, metaVar = "PROJ_NAME",
            usage = "Name of project to be removed", required = true)
    private String projectName;
    private final ProjectCache projectCache;
    private final AccessSectionCleaner sectionCleaner;
    private final Provider<IdentifiedUser> currentUserProvider;

    @Inject
    RemoveProjectCommand(final ProjectCache projectCache,
                         final AccessSectionCleaner sectionCleaner,
                         final Provider<IdentifiedUser> currentUserProvider) {
        this.projectCache = projectCache;
        this.sectionCleaner = sectionCleaner;
        this.currentUserProvider = currentUserProvider;
    }

    @Override
    protected void run() throws UnloggedFailure, Failure, Exception {

        final IdentifiedUser currentUser = currentUserProvider.get();
        if (!"gerrit".equals(currentUser.getUserName())) {
            String msg = String.format(
                    "Command only allowed for %s user.", "gerrit");
            throw new UnloggedFailure(msg);
        }

        // The lookup goes through the cache, so a project is "found" only if the cache returns a
        // state for it.
        final ProjectState projectState = projectCache.get(new Project.NameKey(projectName));
        if (projectState == null) {
            throw new UnloggedFailure(1, "error: Project " + projectName + " not found");
        }
        // The cleaner works on the cached state first. The eviction comes after it, so later
        // lookups do not get the old cached entry.
        sectionCleaner.clean(projectState);
        projectCache.evict(projectState.getProject());
    }
}
