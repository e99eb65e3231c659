/*
 * Makes sure the Orc service holds the current version of the "git-push" custom schema, and
 * returns it. ensure() first looks for an existing schema of SCHEMA_VERSION. If there is none, it
 * creates one from the description built once in the constructor and reads it back. The read-back
 * uses the API's retrying fetch first, then up to two more plain fetches one second apart. Every
 * failure is logged and turned into absent; nothing is thrown to the caller.
 */
package com.galroto.gerrit.transports.orc;

import static com.galroto.gerrit.teamforge.Response.logError;
import static com.google.common.base.Optional.absent;

import com.galroto.gerrit.teamforge.Response;
import com.galroto.gerrit.transports.orc.OrcSchema.CurrentSchemaVersionFinder;
import com.galroto.gerrit.transports.orc.OrcSchema.OrcSchemaInput;
import com.galroto.gerrit.transports.orc.OrcSchema.OrcSchemaInputData;
import com.google.common.base.Optional;
import com.google.common.collect.Iterables;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class OrcGitPushSchemaEnsurer {
    static final String SCHEMA_ID = "git-push";
    /**
     * VERSION_FINDER matches only this version, so a schema of another version on the server is
     * passed over and this version gets created.
     */
    static final int SCHEMA_VERSION = 7;
    private static final Logger LOG =
            LoggerFactory.getLogger(OrcGitPushSchemaEnsurer.class);
    private static final String SCHEMA_CREATION_TIMED_OUT = "Creation of " +
            "custom schema " +
            "'" + SCHEMA_ID + "'" +
            " timed out and Orchestrate seems to be busy now." +
            "Will try again next time.";
    private static final OrcSchema.CurrentSchemaVersionFinder VERSION_FINDER =
            new CurrentSchemaVersionFinder(SCHEMA_VERSION);

    private final OrcRestApi orcApi;
    private final OrcSchemaInput gitPushSchema;

    @Inject
    OrcGitPushSchemaEnsurer(OrcRestApi orcApi,
            Provider<OrcSchemaInputData.Builder> builderProvider) {
        this.orcApi = orcApi;
        // The schema description is built once for the singleton and reused for every creation
        // attempt.
        this.gitPushSchema = getGitPushSchema(builderProvider);
    }

    public Optional<OrcSchema> ensure() {
        // get existing schema from Orc
        Response<List<OrcSchema>> schema = orcApi.getSchemaOrEmptyList(
                SCHEMA_ID);
        if (schema.exception().isPresent()) {
            return logErrorAndReturnAbsent(schema, "Getting '%s' schema " +
                    "failed");
        }
        // Only a schema accepted by VERSION_FINDER counts; any other version on the server leads
        // to creation below.
        Optional<OrcSchema> found = getCurrentSchema(schema.payload());
        if (found.isPresent()) {
            return found;
        }

        // create schema in Orc
        Response<Void> createSchema = orcApi.createSchema(gitPushSchema);
        if (createSchema.exception().isPresent()) {
            return logErrorAndReturnAbsent(createSchema, "Creating '%s' " +
                    "schema failed");
        }

        // get newly created schema from Orc, with retry
        schema = orcApi.getSchemaWithRetry(SCHEMA_ID);
        if (schema.exception().isPresent()) {
            return logErrorAndReturnAbsent(schema, "Getting '%s' schema " +
                    "after successful creation failed");
        }
        found = getCurrentSchema(schema.payload());
        if (found.isPresent()) {
            return found;
        }

        // wait a second and try again a couple of times
        int attempts = 1;
        while (attempts < 3) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                LOG.info("Wait for schema creation was interrupted", e);
                Thread.currentThread().interrupt();
                return absent();
            }
            // Only the payload is examined here; a fetch that yields no payload simply counts as
            // not found.
            schema = orcApi.getSchemaOrEmptyList(SCHEMA_ID);
            found = getCurrentSchema(schema.payload());
            if (found.isPresent()) {
                return found;
            }
            attempts += 1;
        }

        LOG.info(SCHEMA_CREATION_TIMED_OUT);
        return absent();
    }

    private Optional<OrcSchema> getCurrentSchema(
            Optional<List<OrcSchema>> payload) {
        // An absent or empty payload means not found; otherwise the result is the first schema
        // that VERSION_FINDER accepts.
        if (!payload.isPresent() || payload.get().isEmpty()) {
            return absent();
        }
        return Iterables.tryFind(payload.get(), VERSION_FINDER);
    }

    /**
     * format must hold exactly one %s, which receives SCHEMA_ID.
     */
    private Optional<OrcSchema> logErrorAndReturnAbsent(
            Response<?> response, String format) {
        logError(LOG, response, String.format(format,
                SCHEMA_ID));
        return absent();
    }

    /**
     * Field names and required names come from OrcGitPushData, so the registered schema follows
     * that class's public fields.
     */
    private OrcSchemaInput getGitPushSchema(
            Provider<OrcSchemaInputData.Builder> builderProvider) {
        OrcSchemaInputData.Builder builder = builderProvider.get();
        OrcSchemaInputData inputData =
                builder.withName("Git Push Event")
                        .withSchemaId(SCHEMA_ID)
                        .withSchemaName("Git Push Event")
                        .withSchemaVersion(SCHEMA_VERSION)
                        .withFields(OrcGitPushData.getFieldNames())
                        .withRequired(OrcGitPushData.getRequiredFieldNames())
                        .build();
        return new OrcSchemaInput(inputData);
    }
}
