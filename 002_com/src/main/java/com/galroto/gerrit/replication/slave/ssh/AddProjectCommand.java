/*
 * SSH command, open only to the account whose user name is "gerrit", that makes sure a named
 * project exists and is in the ACTIVE state. run checks the caller and creates the project through
 * the Gerrit API only when the project cache has no entry for the name. It then rewrites the state
 * in the project's config to ACTIVE and commits it. Errors from reading or committing the config
 * are gathered into one message. The cache entry is evicted before that message is thrown, so
 * later lookups do not keep the copy from before the attempt.
 */
package com.galroto.gerrit.replication.slave.ssh;

import com.google.gerrit.extensions.api.GerritApi;
import com.google.gerrit.extensions.api.projects.ProjectInput;
import com.google.gerrit.extensions.client.ProjectState;
import com.google.gerrit.extensions.restapi.RestApiException;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.server.IdentifiedUser;
import com.google.gerrit.server.git.MetaDataUpdate;
import com.google.gerrit.server.git.ProjectConfig;
import com.google.gerrit.server.project.NoSuchProjectException;
import com.google.gerrit.server.project.ProjectCache;
import com.google.gerrit.server.project.ProjectControl;
import com.google.gerrit.sshd.CommandMetaData;
import com.google.gerrit.sshd.SshCommand;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.io.IOException;
import java.util.List;

import org.eclipse.jgit.errors.ConfigInvalidException;
import org.eclipse.jgit.errors.RepositoryNotFoundException;
import org.kohsuke.args4j.Argument;
import org.kohsuke.args4j.Option;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@CommandMetaData(
        name = "add-project",
        description = "Adds project and enables it in Gerrit")
public class AddProjectCommand extends SshCommand {
    private final static Logger LOG = LoggerFactory
            .getLogger(AddProjectCommand.class);

    /**
     * May be given several times. The list goes straight into ProjectInput.branches, so when the
     * option is absent it stays null and the choice of initial branch is left to project creation.
     */
    @Option(name = "--branch", aliases = { "-b" }, metaVar = "BRANCH",
            usage = "initial branch name\n(default: master)")
    private List<String> branch;

    /**
     * Not marked required; the only null check is in createProject.
     */
    @Argument(index = 0, metaVar = "NAME",
            usage = "name of project to be created")
    private String projectName;
    private final GerritApi gerritApi;
    private final ProjectCache projectCache;
    private final MetaDataUpdate.User metaDataUpdateFactory;
    private final ProjectControl.Factory projectControlFactory;
    private final Provider<IdentifiedUser> currentUserProvider;


    @Inject
    AddProjectCommand(final GerritApi gerritApi,
                      final ProjectCache projectCache,
                      final MetaDataUpdate.User metaDataUpdateFactory,
                      final ProjectControl.Factory projectControlFactory,
                      final Provider<IdentifiedUser> currentUserProvider) {
        this.gerritApi = gerritApi;
        this.projectCache = projectCache;
        this.metaDataUpdateFactory = metaDataUpdateFactory;
        this.projectControlFactory = projectControlFactory;
        this.currentUserProvider = currentUserProvider;
    }

    @Override
    protected void run() throws Exception {

        final IdentifiedUser currentUser = currentUserProvider.get();
        // Exact match on the user name. Any other account, including one with a null user name, is
        // rejected before anything is read or changed.
        if (!"gerrit".equals(currentUser.getUserName())) {
            String msg = String.format(
                    "Command only allowed for %s user.", "gerrit");
            throw new UnloggedFailure(msg);
        }

        // A null cache entry is taken to mean the project does not exist. An existing project
        // skips creation and only has its state set, so running the command again for the same
        // name only repeats the state update.
        if (projectCache.get(new Project.NameKey(projectName)) == null) {
            createProject();
        }
        setStateToActive();
    }

    private void createProject() throws UnloggedFailure, RestApiException {

        if (projectName == null) {
            throw new UnloggedFailure(1, "fatal: Project name is required.");
        }
        final ProjectInput input = new ProjectInput();
        input.name = projectName;
        input.branches = branch;
        gerritApi.projects()
                .name(input.name)
                .create(input);
    }

    private void setStateToActive() throws UnloggedFailure, NoSuchProjectException {
        // controlFor may throw NoSuchProjectException, which is not caught here and propagates out
        // of run.
        final ProjectControl projectControl =
                projectControlFactory.controlFor(new Project.NameKey(projectName));
        final Project ctlProject = projectControl.getProject();
        final Project.NameKey nameKey = ctlProject.getNameKey();
        final String name = ctlProject.getName();
        // Errors are gathered here rather than thrown at once, so the cache eviction below still
        // runs after a failed update.
        final StringBuilder err = new StringBuilder();
        try {
            // Read, change and commit all use this one MetaDataUpdate, which is closed in finally
            // even when reading or committing throws.
            final MetaDataUpdate md = metaDataUpdateFactory.create(nameKey);
            try {
                final ProjectConfig config = ProjectConfig.read(md);
                final Project project = config.getProject();
                project.setState(ProjectState.ACTIVE);
                md.setMessage("Project state set to active");
                config.commit(md);
            } finally {
                md.close();
            }
        } catch (RepositoryNotFoundException notFound) {
            // A missing repository is reported to the caller but not logged, unlike the IO and
            // config errors below.
            err.append("error: Project ").append(name).append(" not found\n");
        } catch (IOException e) {
            final String msg = "Cannot update project " + name;
            LOG.error(msg, e);
            err.append("error: ").append(msg).append("\n");
        } catch (ConfigInvalidException e) {
            final String msg = "Cannot update project " + name;
            LOG.error(msg, e);
            err.append("error: ").append(msg).append("\n");
        }

        // Runs whether the commit succeeded or not, so the cached copy from before the attempt is
        // dropped in both cases.
        projectCache.evict(ctlProject);

        if (err.length() > 0) {
            // Strips trailing newlines before failing with exit code 1. For example "error:
            // Project x not found\n" becomes "error: Project x not found".
            while (err.charAt(err.length() - 1) == '\n') {
                err.setLength(err.length() - 1);
            }
            throw new UnloggedFailure(1, err.toString());
        }
    }
}
