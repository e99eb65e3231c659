/*
 * Builds the REST endpoint strings for the orc service from the injected base URL. The root and
 * the projects and schemas prefixes are computed once in the constructor, so each getter only
 * appends path segments or a query to one of them.
 */
package com.galroto.gerrit.transports.orc;

import com.galroto.gerrit.annotations.TeamForgeUrl;
import com.google.inject.Singleton;

import java.net.URI;

import javax.inject.Inject;

/**
 * Singleton that represents all urls needed to communicate with orc
 */
@Singleton
public class OrcRestApiUrls {
    private final String orcUrl;
    private final String orcProjectsPrefix;
    private final String orcSchemasPrefix;

    @Inject
    OrcRestApiUrls(@TeamForgeUrl String tfUrl) {
        // The base gets "/orc/" appended, so a base of "B" gives "B/orc/", and the projects prefix
        // becomes "B/orc/api/2/projects".
        this.orcUrl = tfUrl + "/orc/";
        this.orcProjectsPrefix = this.orcUrl + "api/2/projects";
        this.orcSchemasPrefix = this.orcUrl + "api/2/schemas";
    }

    String getMainOrcUrl() {
        return orcUrl;
    }

    String getTools(String projPath) {
        return orcProjectsPrefix + String.format("/%s/tools", projPath);
    }

    String getToolSources(String projPath, String toolId) {
        return orcProjectsPrefix + String.format("/%s/tools/%s/sources", projPath, toolId);
    }

    String getSources(String projPath) {
        return orcProjectsPrefix + String.format("/%s/sources", projPath);
    }

    String getSchemas() {
        return orcSchemasPrefix;
    }

    String getSchema(String schemaId) {
        return String.format("%s/%s", orcSchemasPrefix, schemaId);
    }

    String getSchemaOrEmptyList(String schemaId) {
        // URI.create throws IllegalArgumentException if the formatted text is not a valid URI, for
        // example when schemaId contains a space. toASCIIString then percent-encodes any non-ASCII
        // characters.
        URI uri = URI.create(String.format("%s?schema_id=%s", orcSchemasPrefix, schemaId));
        return uri.toASCIIString();
    }
}
