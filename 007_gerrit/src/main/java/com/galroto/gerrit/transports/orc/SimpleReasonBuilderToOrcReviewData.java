/*
 * Base for converters whose status text follows one fixed pattern, built by buildSimpleReason.
 */
package com.galroto.gerrit.transports.orc;

import com.galroto.gerrit.events.PatchSetRelatedEvent;
import com.google.gerrit.server.data.AccountAttribute;

abstract class SimpleReasonBuilderToOrcReviewData<F extends PatchSetRelatedEvent<?>>
        extends AbstractToOrcReviewData<F> {

    protected SimpleReasonBuilderToOrcReviewData(PatchSetRealatedToOrcReviewData dataTransformer,
                                                 GerritToOrcEventTimeConverter toOrcDateConverter) {
        super(dataTransformer, toOrcDateConverter);
    }

    /**
     * For operation "abandoned", the text is "Change abandoned by " plus the formatted user,
     * followed by whatever getReasonIfAvailable makes of withReason. A StringBuilder is returned
     * so subclasses can append more.
     */
    protected StringBuilder buildSimpleReason(String operation, AccountAttribute by,
                                              String withReason) {
        return new StringBuilder("Change ")
                .append(operation)
                .append(" by ")
                .append(PatchSetRealatedToOrcReviewData.formatUsernameAndEmail(by))
                .append(getReasonIfAvailable(withReason));
    }
}
