package com.galroto.gerrit.transports.orc;

import com.google.common.base.Optional;
import com.google.gerrit.reviewdb.client.Change;
import com.google.gerrit.reviewdb.client.Project;
import com.google.gerrit.reviewdb.server.ReviewDb;
import com.google.gerrit.server.data.ChangeAttribute;
import com.google.gerrit.server.events.PatchSetEvent;
import com.google.gerrit.server.query.change.ChangeData;
import com.google.gwtorm.server.OrmException;
import com.google.gwtorm.server.SchemaFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This provider is intended to be used whenever additional data from ReviewDb and/or ChangeData should be attached to
 * the review data structure. It handles common tasks of opening database and getting changes, so you don't have to.
 * In order to encapsulate what exactly is returned and how exactly it is obtained from additional data sources
 * implement child classes of {@link com.galroto.gerrit.transports.orc.AdditionalChangeDataProvider.Input}.
 */

@Singleton
public class AdditionalChangeDataProvider {

    /**
     * Implement classes of this type in order to bring some additional data to the provider.
     * @param <T> type of the data that is returned
     */
    abstract static class Input<T> {

        protected final PatchSetEvent event;

        Input(PatchSetEvent event) {
            this.event = event;
        }

        /**
         * Called while the session opened by getData is open; it is closed right after, so results
         * must not keep using db.
         */
        abstract T getChangeData(ReviewDb db, ChangeData changeData) throws OrmException;
    }

    private static final Logger LOG = LoggerFactory.getLogger(AdditionalChangeDataProvider.class);

    private final SchemaFactory<ReviewDb> dbFactory;
    private final ChangeData.Factory changeDataFactory;

    @Inject
    AdditionalChangeDataProvider(SchemaFactory<ReviewDb> dbFactory,
                                 ChangeData.Factory changeDataFactory) {
        this.dbFactory = dbFactory;
        this.changeDataFactory = changeDataFactory;
    }

    /**
     * Get additional data about change.
     * @param inputData input specification that encapsulates what data are going to b returned and how it is retrieved
     * @param <T> type of data to be returned
     * @return data from DB or {@link com.google.common.base.Optional#absent()} if there's problem connecting to
     * database
     */
    public <T> Optional<T> getData(final Input<T> inputData) {
        final ChangeAttribute change = inputData.event.change.get();
        // The change is located by its number from the event.
        Change.Id changeId = new Change.Id(change.number);

        // try-with-resources closes the session on every path, including when the input throws.
        try (final ReviewDb db = dbFactory.open()) {
            final ChangeData changeData = changeDataFactory.create(db, new Project.NameKey(change.project), changeId);
            // A null result from the input becomes absent, the same as a database failure, so
            // callers cannot tell the two apart.
            return Optional.fromNullable(inputData.getChangeData(db, changeData));
        } catch (OrmException e) {
            // Only OrmException is caught; runtime exceptions from the input reach the caller.
            LOG.error("Getting data for change {} in project {} failed.", change.id, change.project, e);
            return Optional.absent();
        }
    }
}
