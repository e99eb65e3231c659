/*
 * Combines the reviewer list and the file list of a patch-set event's change into one
 * ReviewersAndFiles value. Each getChangeData call builds a fresh ReviewersInput and FilesInput
 * from the stored event through their factories. It then asks each of them for its data with the
 * same database and change data, reviewers first.
 */
package com.galroto.gerrit.transports.orc;

import com.google.gerrit.reviewdb.server.ReviewDb;
import com.google.gerrit.server.data.AccountAttribute;
import com.google.gerrit.server.data.PatchAttribute;
import com.google.gerrit.server.events.PatchSetEvent;
import com.google.gerrit.server.query.change.ChangeData;
import com.google.gwtorm.server.OrmException;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.Collections;
import java.util.List;

public class ReviewersAndFilesInput
        extends AdditionalChangeDataProvider.Input<ReviewersAndFilesInput.ReviewersAndFiles> {

    /**
     * Holds both lists; the no-argument constructor gives two empty immutable lists.
     */
    static class ReviewersAndFiles {
        public final List<AccountAttribute> reviewers;
        public final List<PatchAttribute> files;

        ReviewersAndFiles() {
            reviewers = Collections.emptyList();
            files = Collections.emptyList();
        }

        /**
         * Stores the lists as given, without copying, so they keep whatever mutability the inputs
         * returned.
         */
        private ReviewersAndFiles(List<AccountAttribute> reviewers, List<PatchAttribute> files) {
            this.reviewers = reviewers;
            this.files = files;
        }
    }

    private final ReviewersInput.Factory reviewersFactory;
    private final FilesInput.Factory filesFactory;

    interface Factory {
        ReviewersAndFilesInput create(PatchSetEvent event);
    }

    @Inject
    ReviewersAndFilesInput(ReviewersInput.Factory reviewersFactory,
                           FilesInput.Factory filesFactory,
                           @Assisted PatchSetEvent event) {
        super(event);
        this.reviewersFactory = reviewersFactory;
        this.filesFactory = filesFactory;
    }

    @Override
    ReviewersAndFiles getChangeData(ReviewDb db, ChangeData changeData) throws OrmException {
        // An OrmException from either input propagates, so no partial result is ever returned.
        ReviewersInput reviewersInput = reviewersFactory.create(event);
        List<AccountAttribute> reviewers = reviewersInput.getChangeData(db, changeData);
        FilesInput filesInput = filesFactory.create(event);
        List<PatchAttribute> files = filesInput.getChangeData(db, changeData);
        return new ReviewersAndFiles(reviewers, files);
    }
}
