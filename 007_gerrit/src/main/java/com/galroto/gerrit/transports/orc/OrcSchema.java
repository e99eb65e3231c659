/*
 * Models orc custom schemas in three forms. OrcSchema holds a schema as described by orc in
 * mutable public fields. OrcSchemaInput with OrcSchemaInputData is the request body for submitting
 * a schema, and its injected Builder fills in a missing event time. CurrentSchemaVersionFinder is
 * a Guava predicate that selects the schema whose version equals a given number.
 */
package com.galroto.gerrit.transports.orc;

import com.google.common.base.MoreObjects;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.gerrit.common.Nullable;
import com.google.inject.Inject;

import java.util.List;

public class OrcSchema {
    public String customSchemaStoreId;
    public String eventTime;
    public List<String> fields;
    public String id;
    public String name;
    public List<String> required;
    public String schemaId;
    public String schemaName;
    public int schemaVersion;

    /**
     * Wraps the schema data under customSchema and fixes apiVersion at "1".
     */
    static class OrcSchemaInput {
        public final String apiVersion;
        public final OrcSchemaInputData customSchema;

        OrcSchemaInput(OrcSchemaInputData customSchema) {
            this.apiVersion = "1";
            this.customSchema = customSchema;
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("apiVersion", apiVersion).add("customSchema", customSchema)
                    .toString();
        }
    }

    static class OrcSchemaInputData {
        public final String name;
        public final String schemaName;
        public final String schemaId;
        public final String eventTime;
        public final int schemaVersion;
        public final List<String> fields;
        public final List<String> required;

        /**
         * Guice injects the builder with the converter that supplies the current event time in
         * orc's expected form.
         */
        static class Builder {
            private final GerritToOrcEventTimeConverter toOrcDateConverter;
            private String name;
            private String schemaName;
            private String schemaId;
            private String eventTime;
            private int schemaVersion;
            private List<String> fields;
            private List<String> required;

            @Inject
            Builder(GerritToOrcEventTimeConverter toOrcDateConverter) {
                this.toOrcDateConverter = toOrcDateConverter;
            }

            /**
             * A null or empty event time is replaced by the converter's value, and the value is
             * also stored back into the builder. So a later build on the same builder reuses that
             * time instead of taking a new one.
             */
            OrcSchemaInputData build() {
                if (Strings.isNullOrEmpty(eventTime)) {
                    eventTime = toOrcDateConverter.get();
                }
                return new OrcSchemaInputData(name, schemaName, schemaId, eventTime, schemaVersion, fields, required);
            }

            Builder withName(String name) {
                this.name = name;
                return this;
            }

            Builder withSchemaName(String schemaName) {
                this.schemaName = schemaName;
                return this;
            }

            Builder withSchemaId(String schemaId) {
                this.schemaId = schemaId;
                return this;
            }

            Builder withEventTime(String eventTime) {
                this.eventTime = eventTime;
                return this;
            }

            /**
             * If this is never called, the version stays at the int default of 0.
             */
            Builder withSchemaVersion(int schemaVersion) {
                this.schemaVersion = schemaVersion;
                return this;
            }

            /**
             * The fields and required lists are stored by reference in the built object.
             */
            Builder withFields(List<String> fields) {
                this.fields = fields;
                return this;
            }

            Builder withRequired(List<String> required) {
                this.required = required;
                return this;
            }
        }

        private OrcSchemaInputData(String name,
                String schemaName,
                String schemaId,
                String eventTime,
                int schemaVersion,
                List<String> fields,
                List<String> required) {
            this.name = name;
            this.schemaName = schemaName;
            this.schemaId = schemaId;
            this.eventTime = eventTime;
            this.schemaVersion = schemaVersion;
            this.fields = fields;
            this.required = required;
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("name", name)
                    .add("schemaName", schemaName)
                    .add("schemaId", schemaId)
                    .add("schemaVersion", schemaVersion)
                    .add("eventTime", eventTime)
                    .toString();
        }
    }

    /**
     * Works with Guava utilities such as Iterables.tryFind to pick the schema whose schemaVersion
     * equals the number given at construction.
     */
    static class CurrentSchemaVersionFinder implements Predicate<OrcSchema> {
        private final int currentVersion;

        CurrentSchemaVersionFinder(int currentVersion) {
            this.currentVersion = currentVersion;
        }

        @Override
        public boolean apply(@Nullable OrcSchema input) {
            // Null input gives false. With currentVersion 2, a schema at version 2 matches and one
            // at version 1 does not.
            return input != null && currentVersion == input.schemaVersion;
        }

    }
}
