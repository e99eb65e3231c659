/*
 * Supplies the list of changed files for the patch set named by an event. It works as a data
 * request that AdditionalChangeDataProvider runs with an open ReviewDb and the change's
 * ChangeData. It finds the matching patch set among the change's patch sets, loads its diff from
 * the patch-list cache and turns each diff entry into a PatchAttribute. If the patch set is not
 * found or its patch list cannot be loaded, the result is an empty list instead of an error.
 */
package com.galroto.gerrit.transports.orc;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.gerrit.reviewdb.client.PatchSet;
import com.google.gerrit.reviewdb.server.ReviewDb;
import com.google.gerrit.server.data.PatchAttribute;
import com.google.gerrit.server.events.PatchSetEvent;
import com.google.gerrit.server.patch.PatchList;
import com.google.gerrit.server.patch.PatchListCache;
import com.google.gerrit.server.patch.PatchListEntry;
import com.google.gerrit.server.patch.PatchListNotAvailableException;
import com.google.gerrit.server.query.change.ChangeData;
import com.google.gwtorm.server.OrmException;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides information about the files that have been changed in patch set.
 */

class FilesInput extends AdditionalChangeDataProvider.Input<List<PatchAttribute>> {

    interface Factory {
        FilesInput create(PatchSetEvent event);
    }

    private static final Logger LOG = LoggerFactory.getLogger(FilesInput.class);

    /**
     * Stateless converter shared by all instances. It copies the new and old names, the change
     * type and the insertion count from each diff entry, and returns null for a null entry.
     */
    private static final Function<PatchListEntry, PatchAttribute> TO_PATCH_ATTRIB
            = new Function<PatchListEntry, PatchAttribute>() {
        @Override
        public PatchAttribute apply(PatchListEntry input) {
            if (input == null) {
                return null;
            }
            PatchAttribute attribute = new PatchAttribute();
            attribute.file = input.getNewName();
            attribute.fileOld = input.getOldName();
            attribute.type = input.getChangeType();
            attribute.deletions -= input.getDeletions();
            attribute.insertions = input.getInsertions();
            return attribute;
        }
    };

    private final PatchListCache patchListCache;

    @Inject
    FilesInput(final PatchListCache patchListCache,
               @Assisted final PatchSetEvent event) {
        super(event);
        this.patchListCache = patchListCache;
    }

    @Override
    List<PatchAttribute> getChangeData(ReviewDb db, final ChangeData changeData) throws OrmException {
        // Patch set ids are compared as decimal strings; e.g. patch set 3 matches "3".
        final String number = Integer.toString(event.patchSet.get().number);
        // firstMatch keeps the first patch set whose id matches; if none matches, the result is
        // absent.
        Optional<PatchSet> patchSetData =
                FluentIterable.from(changeData.patchSets()).firstMatch(new Predicate<PatchSet>() {
                    @Override
                    public boolean apply(PatchSet input) {
                        return number.equals(Integer.toString(input.getPatchSetId()));
                    }
                });

        if (!patchSetData.isPresent()) {
            return Collections.emptyList();
        }

        PatchList patchList;
        try {
            // Loads the diff of the matched patch set of this change. If it is unavailable, the
            // failure is logged at info level and an empty list is returned.
            patchList = patchListCache.get(changeData.change(), patchSetData.get());
        } catch (PatchListNotAvailableException e) {
            LOG.info("Getting patch set list for change {} in project {} failed", event.change.get().id,
                    event.change.get().project, e);
            return Collections.emptyList();
        }

        // toList copies the result into an immutable list, so every entry is converted now and not
        // lazily later.
        return FluentIterable.from(patchList.getPatches()).transform(TO_PATCH_ATTRIB).toList();
    }
}
