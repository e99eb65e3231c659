/*
 * Describes one submodule entry with its id, path, url and branch, the TeamForge project and
 * repository it maps to, and two flags for the same repository and the same server. All state
 * comes in through setters. No code here resolves the mapping or works out the flags, and Jackson
 * drops fields that are still null.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import javax.xml.bind.annotation.XmlType;

@XmlType (
    propOrder = { "id", "teamForgeProject", "teamForgeRepository", "project", "path", "url", "branch", "sameRepository", "sameServer" }
)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Submodule {

    private String id;
    private TeamForgeProject teamForgeProject;
    private TeamForgeRepository teamForgeRepository = null;
    private String project;
    private String path;
    private String url;
    private String branch;
    // Both flags default to false until a caller sets them. As primitives they are never null, so
    // NON_NULL never drops them.
    private boolean sameRepository = false;
    private boolean sameServer = false;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public TeamForgeProject getTeamForgeProject() {
        return teamForgeProject;
    }

    public void setTeamForgeProject(TeamForgeProject teamForgeProject) {
        this.teamForgeProject = teamForgeProject;
    }

    public TeamForgeRepository getTeamForgeRepository() {
        return teamForgeRepository;
    }

    public void setTeamForgeRepository(TeamForgeRepository teamForgeRepository) {
        this.teamForgeRepository = teamForgeRepository;
    }

    public String getProject() {
        return project;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getBranch() {
        return branch;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    public boolean isRelative() {
        return (url != null && url.startsWith("../"));
    }

    public boolean isSameRepository() {
        return sameRepository;
    }

    public void setSameRepository(boolean sameRepository) {
        this.sameRepository = sameRepository;
    }

    public boolean isSameServer() {
        return sameServer;
    }

    public void setSameServer(boolean sameServer) {
        this.sameServer = sameServer;
    }
}
