/*
 * Gives the fixed names of the mapping, pull request and schema files, and builds absolute paths
 * under the site's etc directory from a site path injected once through Guice. The migrated
 * mappings file takes the default mappings name with ".migrated" appended.
 */
package com.galroto.gerrit;

import com.galroto.gerrit.annotations.GerritSitePath;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class FilePaths {
    public static final String TEAM_FORGE_GERRIT_MAPPINGS_XML = "TeamForgeGerritMappings.xml";

    public static final String PULL_REQUEST_REPO_CATEGORY = "pull_request.xml";

    private final String gerritSitePath;

    @Inject
    FilePaths(@GerritSitePath final String gerritSitePath) {
        this.gerritSitePath = gerritSitePath;
    }

    public String defaultXmlMappingFilePath() {
        return getPath(defaultXmlMappingFileName());
    }

    public String migratedXmlMappingsFilePath() {
        return getPath(migratedXmlMappingsFileName());
    }

    public String defaultXmlMappingFileName() {
        return TEAM_FORGE_GERRIT_MAPPINGS_XML;
    }

    public String pullRequestCategoryFileName() {
        return PULL_REQUEST_REPO_CATEGORY;
    }

    public String migratedXmlMappingsFileName() {
        return TEAM_FORGE_GERRIT_MAPPINGS_XML + ".migrated";
    }

    public String xmlSchemaFileName() {
        return "tfGerritMappings.xsd";
    }

    /**
     * A site path of "/srv/gerrit" gives "/srv/gerrit/etc/TeamForgeGerritMappings.xml".
     */
    private String getPath(final String fileName) {
        return this.gerritSitePath + "/etc/" + fileName;
    }
}
