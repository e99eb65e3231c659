/*
 * Holds ref-update events in a singleton persistent String-keyed cache named gru_persistent_queue,
 * handing its name, value type and capacity to the PluginRotatedH2CacheContainer base. Events are
 * first flattened into serializable snapshots of submitter, ref update and creation time so they
 * can be stored. MODULE and module() each register the same cache name and value type, one through
 * GerritVisiblePersistentCacheModule and one through PluginCacheInitializer.
 */
package com.galroto.gerrit.commit_object;

import com.galroto.gerrit.PersistentCacheInitializer;
import com.galroto.gerrit.caches.CacheParameters;
import com.galroto.gerrit.caches.GerritVisiblePersistentCacheModule;
import com.galroto.gerrit.caches.PluginCacheInitializer;
import com.galroto.gerrit.caches.PluginRotatedH2CacheContainer;
import com.google.common.base.Strings;
import com.google.gerrit.server.events.RefUpdatedEvent;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.Serializable;

@Singleton
public class GerritRevUpdatesCachedQueue extends
        PluginRotatedH2CacheContainer<GerritRevUpdatesCachedQueue.SerializableGerritRevUpdateEvent> {
    private static final String CACHE_NAME = "gru_persistent_queue";
    /**
     * The same capacity goes to the constructor and to module(), so both registrations agree on
     * size.
     */
    private static final Integer CACHE_SIZE = 1000000;

    /**
     * Snapshot copied out of the event's suppliers at construction time, so a stored entry does
     * not depend on the original event object.
     */
    public static class SerializableGerritRevUpdateEvent implements Serializable {
        private static final long serialVersionUID = 1208751863671099219L;
        public final String name;
        public final String email;
        public final String username;

        public final String oldRev;
        public final String newRev;
        public final String refName;
        public final String project;

        /**
         * Left non-final and at its default of 0 when the snapshot is built from a null event.
         */
        public long eventCreatedOn;

        public final boolean isChangeMergedEvent;

        /**
         * Plain ref updates are marked as not coming from a change merge.
         */
        public SerializableGerritRevUpdateEvent(RefUpdatedEvent event) {
            this(event, false);
        }

        public SerializableGerritRevUpdateEvent(RefUpdatedEvent event, boolean isChangeMergedEvent) {
            this.isChangeMergedEvent = isChangeMergedEvent;
            // A null event or a missing submitter supplier leaves name, email and username null
            // instead of throwing.
            if (event != null && event.submitter != null) {
                this.name = event.submitter.get().name;
                this.email = event.submitter.get().email;
                this.username = event.submitter.get().username;
            } else {
                this.name = null;
                this.email = null;
                this.username = null;
            }

            // The same null handling applies to the ref update, so every revision, ref and project
            // field can be null.
            if (event != null && event.refUpdate != null) {
                this.oldRev = event.refUpdate.get().oldRev;
                this.newRev = event.refUpdate.get().newRev;
                this.refName = event.refUpdate.get().refName;
                this.project = event.refUpdate.get().project;
            } else {
                this.oldRev = null;
                this.newRev = null;
                this.refName = null;
                this.project = null;
            }

            // TeamForgeCommitObjectAsyncCreator builds its TERMINATE_EVENT with a null event, so
            // that snapshot has all null fields and eventCreatedOn 0.
            if (event != null) {
                this.eventCreatedOn = event.eventCreatedOn;
            }
        }

        @Override
        public String toString() {
            // Null revisions print as empty text but a null project prints as "null", so a
            // null-event snapshot gives "Project null, oldRev , newRev ".
            return String.format("Project %s, oldRev %s, newRev %s", project, Strings.nullToEmpty(oldRev),
                    Strings.nullToEmpty(newRev));
        }
    }

    /**
     * Registers the cache with String keys and snapshot values.
     */
    public static final GerritVisiblePersistentCacheModule MODULE = new GerritVisiblePersistentCacheModule() {
        @Override
        protected void configure() {
            cache(CACHE_NAME, String.class, SerializableGerritRevUpdateEvent.class);
        }
    };

    @Inject
    public GerritRevUpdatesCachedQueue(PersistentCacheInitializer cacheInitializer,
            Provider<CacheParameters> paramsProvider) {
        super(cacheInitializer, CACHE_NAME, SerializableGerritRevUpdateEvent.class, paramsProvider, CACHE_SIZE);
    }

    /**
     * Builds the plugin-side cache module with the same name and capacity the constructor uses.
     */
    public static PluginCacheInitializer.PluginCacheModule module() {
        return PluginRotatedH2CacheContainer.module(SerializableGerritRevUpdateEvent.class, CACHE_NAME,
                CACHE_SIZE);
    }
}
