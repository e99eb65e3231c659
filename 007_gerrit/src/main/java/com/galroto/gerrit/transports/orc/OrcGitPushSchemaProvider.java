/*
 * Caches the git-push schema for the process and calls OrcGitPushSchemaEnsurer.ensure() again on
 * each get() until one succeeds. Because get() is synchronized, concurrent callers never run
 * ensure() at the same time.
 */
package com.galroto.gerrit.transports.orc;

import static com.google.common.base.Optional.absent;

import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class OrcGitPushSchemaProvider {
    private final OrcGitPushSchemaEnsurer schemaEnsurer;
    private Optional<OrcSchema> schema;

    @Inject
    OrcGitPushSchemaProvider(OrcGitPushSchemaEnsurer schemaEnsurer) {
        this.schemaEnsurer = schemaEnsurer;
        schema = absent();
    }

    public synchronized Optional<OrcSchema> get() {
        if (!schema.isPresent()) {
            schema = schemaEnsurer.ensure();
        }
        return schema;
    }
}
