/*
 * Turns a Gerrit repository name into TeamForge project or repository model objects. Both public
 * methods strip a trailing .git suffix, ask the extended repository data provider for the
 * metadata, and copy selected fields into a new model object; they return null, not an empty
 * object, when no metadata is found.
 */
package com.galroto.gerrit.repository.browser;

import com.galroto.gerrit.meta.TeamForgeRepoMetaData;
import com.galroto.gerrit.providers.TeamForgeExtendedRepositoryDataProvider;
import com.galroto.gerrit.repository.browser.model.TeamForgeProject;
import com.galroto.gerrit.repository.browser.model.TeamForgeRepository;
import com.google.common.base.Optional;
import com.google.gerrit.common.ProjectUtil;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class ProjectUtilities {

    private TeamForgeExtendedRepositoryDataProvider teamForgeProjectDataProvider;

    @Inject
    public ProjectUtilities(TeamForgeExtendedRepositoryDataProvider teamForgeProjectDataProvider) {
        this.teamForgeProjectDataProvider = teamForgeProjectDataProvider;
    }

    /**
     * Fills only the project id and project path; for "tools.git" the lookup key is "tools".
     */
    public TeamForgeProject getTeamForgeProject(final String repository) {

        TeamForgeProject teamForgeProject = null;

        final Optional<TeamForgeRepoMetaData> projectData =
                getTeamForgeRepoMetaData(repository);

        if (projectData.isPresent()) {
            final TeamForgeRepoMetaData teamForgeProjectData =
                    projectData.get();
            teamForgeProject = new TeamForgeProject();
            teamForgeProject.setId(teamForgeProjectData.getProjectId());
            teamForgeProject.setPath(teamForgeProjectData.getProjectPath());

        }

        return teamForgeProject;

    }

    /**
     * Fills the repository id, path and title from the same metadata the project method uses;
     * callers must check for null.
     */
    public TeamForgeRepository getTeamForgeRepository(final String repository) {

        TeamForgeRepository teamForgeRepository = null;

        final Optional<TeamForgeRepoMetaData> projectData =
                getTeamForgeRepoMetaData(repository);

        if (projectData.isPresent()) {
            final TeamForgeRepoMetaData teamForgeProjectData =
                    projectData.get();
            teamForgeRepository = new TeamForgeRepository();
            teamForgeRepository.setId(teamForgeProjectData.getRepoId());
            teamForgeRepository.setPath(teamForgeProjectData.getPath());
            teamForgeRepository.setTitle(teamForgeProjectData.getTitle());

        }

        return teamForgeRepository;

    }

    private Optional<TeamForgeRepoMetaData> getTeamForgeRepoMetaData(final String repository) {

        // Stripping the suffix lets "name" and "name.git" resolve to the same metadata.
        return
                teamForgeProjectDataProvider.get(
                        ProjectUtil.stripGitSuffix(repository));
    }
}
