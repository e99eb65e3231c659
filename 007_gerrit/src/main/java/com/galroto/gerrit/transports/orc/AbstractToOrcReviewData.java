package com.galroto.gerrit.transports.orc;

import com.galroto.gerrit.events.PatchSetRelatedEvent;
import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.gerrit.server.events.PatchSetEvent;

/**
 * Base class for ORC data providers. Every successful creation of review data has common, for all subclasses,
 * parts - such as time of creation. This class contains tasks that are common for all data providers.
 *
 * @param <F> type of input data that is passed to this transformer
 */
abstract class AbstractToOrcReviewData<F extends PatchSetRelatedEvent<?>> implements Function<F, OrcReviewData> {

    private final PatchSetRealatedToOrcReviewData dataTransformer;
    protected final GerritToOrcEventTimeConverter toOrcDateConverter;

    /**
     * Constructor that can be used by any implementation.
     *
     * @param dataTransformer    data transformer to build data
     * @param toOrcDateConverter a way to convert gerrit events to ORC timestamps
     */
    protected AbstractToOrcReviewData(PatchSetRealatedToOrcReviewData dataTransformer,
            GerritToOrcEventTimeConverter toOrcDateConverter) {
        this.dataTransformer = dataTransformer;
        this.toOrcDateConverter = toOrcDateConverter;
    }

    /**
     * Attempts to build a {@linkplain OrcReviewData} structure.
     *
     * @param input gerrit event
     * @return valid {@linkplain OrcReviewData}
     */
    @Override
    public OrcReviewData apply(F input) {
        // Status, timestamp and creator are computed in that order and handed to the shared
        // transformer. Subclasses shape the result only through provideStatus and getCreatedBy.
        return dataTransformer.apply(input, provideStatus(input), toOrcDateConverter.apply(input
                .getEvent().eventCreatedOn), getCreatedBy(input));
    }

    /**
     * Used to provide status and reason to the final data structure.
     *
     * @param input event
     * @return assembled status
     */
    protected abstract OrcReviewData.Status provideStatus(F input);

    /**
     * Some events have non-empty reason information, which is typically used as a status reason.
     * This method should provide it.
     *
     * @param reason reason from event (can be null)
     * @return non-empty object to append to the reason of status ("" in case of null/empty) reason parameter
     */
    protected Object getReasonIfAvailable(String reason) {
        // Null or empty input gives "", so callers can append the result unconditionally; e.g.
        // "spam" gives " with reason: spam".
        return Strings.isNullOrEmpty(reason) ? "" : " with reason: " + reason;
    }

    /**
     * Provides the email address of the uploader of the patch set. For events that do not keep email information
     * override this method.
     *
     * @param input input from which email is extracted
     * @return email address
     */
    protected String getCreatedBy(F input) {
        // Requires the event to carry a patch set with an uploader; a null patchSet or uploader
        // throws NullPointerException, while a null email is returned as is.
        return input.getEvent().patchSet.get().uploader.email;
    }
}
