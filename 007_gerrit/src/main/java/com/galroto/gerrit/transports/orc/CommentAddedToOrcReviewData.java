/*
 * Builds the open status for comment events. A comment with no votes gets a plain "Comment added
 * by" line; otherwise each vote is listed in one sentence. Vote values are rendered through the
 * project's label definitions from the project cache, and the raw value is used when the project,
 * the label or the number cannot be resolved. The created-by field is the author's email, with a
 * fixed placeholder when it is missing.
 */
package com.galroto.gerrit.transports.orc;

import com.galroto.gerrit.events.CommentAddedNotificationEvent;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.gerrit.common.data.LabelType;
import com.google.gerrit.common.data.LabelTypes;
import com.google.gerrit.common.data.LabelValue;
import com.google.gerrit.server.data.ApprovalAttribute;
import com.google.gerrit.server.events.CommentAddedEvent;
import com.google.gerrit.server.project.ProjectCache;
import com.google.gerrit.server.project.ProjectState;
import com.google.inject.Inject;

import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Assembles information about {@linkplain com.galroto.gerrit.events.CommentAddedNotificationEvent}.
 */
public class CommentAddedToOrcReviewData extends AbstractToOrcReviewData<CommentAddedNotificationEvent> {

    private static final Logger LOG = LoggerFactory.getLogger(CommentAddedToOrcReviewData.class);
    private final ProjectCache projectCache;

    @Inject
    CommentAddedToOrcReviewData(PatchSetRealatedToOrcReviewData dataTransformer,
                                GerritToOrcEventTimeConverter toOrcDateConverter,
                                ProjectCache projectCache) {

        super(dataTransformer, toOrcDateConverter);
        this.projectCache = projectCache;
    }

    @Override
    protected OrcReviewData.Status provideStatus(CommentAddedNotificationEvent event) {
        final CommentAddedEvent commentEvent = event.getEvent();
        final String commentBy = PatchSetRealatedToOrcReviewData.formatUsernameAndEmail(commentEvent.author.get());
        final ApprovalAttribute[] approvals = commentEvent.approvals.get();
        // A null array and an empty array both mean a plain comment without votes.
        if (approvals == null || approvals.length == 0) {
            return new OrcReviewData.Status(OrcReviewData.Status.StatusType.open,
                    String.format("Comment added by %s", commentBy));
        } else {
            List<String> reasons = new LinkedList<>();

            // Stays null when the project cache returns no state, and then every vote is shown
            // with its raw value.
            LabelTypes labelTypes = null;

            ProjectState state = projectCache.get(commentEvent.getProjectNameKey());
            if (state != null) {
                labelTypes = state.getLabelTypes();
            }

            // Each approval adds exactly one entry to reasons, in array order, whichever branch
            // formats it.
            for (ApprovalAttribute approval : approvals) {
                if (labelTypes == null) { // no such project, keep the old machinery
                    reasons.add(formatLabel(approval.value, approval.description));
                } else {
                    // The label is looked up by the approval's type. The description is only used
                    // as the flag name that is shown.
                    LabelType type = labelTypes.byLabel(approval.type);

                    if (type == null) {
                        LOG.info("Type {} for label {} was not found in review id {}",
                                approval.type, approval.description, commentEvent.change.get().id);
                        reasons.add(formatLabel(approval.value, approval.description));
                    } else {
                        try {
                            // The raw value is parsed as a short; for example "-1" becomes -1, and
                            // the label's matching LabelValue formats it for display.
                            LabelValue value = type.getValue(Short.parseShort(approval.value));
                            reasons.add(formatLabel(value.format(), approval.description));
                        } catch (NumberFormatException e) {
                            LOG.info("Parsing value {} for label {} in review id {} failed with NumberFormatException",
                                    approval.value, approval.description, commentEvent.change.get().id);
                            reasons.add(formatLabel(approval.value, approval.description));
                        }
                    }
                }
            }

            // With two votes the text reads "<commenter> voted for values 'a' in flag 'X', 'b' in
            // flag 'Y'". With one vote "value" stays singular.
            StringBuilder rejectedStatus = new StringBuilder(commentBy)
                    .append(" voted for value")
                    .append(reasons.size() > 1 ? "s " : " ").append(Joiner.on(", ").join(reasons));
            return new OrcReviewData.Status(OrcReviewData.Status.StatusType.open,
                    rejectedStatus.toString());
        }
    }

    /**
     * This obviously does not cover all edge cases. Unfortunately ALM (TF) requires email to be present.
     *
     * @param input input from which email is extracted
     * @return user email (if present) or "Unknown" (if email is absent) - never empty
     */
    @Override
    protected String getCreatedBy(CommentAddedNotificationEvent input) {
        String email = input.getEvent().author.get().email;
        if (!Strings.isNullOrEmpty(email)) {
            return email;
        } else {
            return "Unknown";
        }
    }

    /**
     * Value "+1" and name "Verified" give "'+1' in flag 'Verified'".
     */
    private String formatLabel(String value, String name) {
        return String.format("'%s' in flag '%s'", value, name);
    }
}
