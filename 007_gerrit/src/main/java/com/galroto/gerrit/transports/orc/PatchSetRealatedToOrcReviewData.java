/*
 * Converts a Gerrit patch-set event into an OrcReviewData record. apply reads the change and patch
 * set from the event and fetches extra reviewers and files through the change data provider. It
 * merges the reviewers with the uploader and author, and builds a file list from a pseudo commit
 * entry, the changed files and any cached merge-commit facts. It then assembles these with a
 * generated description, a remote id and a link. Only final injected collaborators are held
 * between calls, so no per-call state is shared.
 */
package com.galroto.gerrit.transports.orc;

import com.galroto.gerrit.annotations.GerritSshAddress;
import com.galroto.gerrit.events.PatchSetRelatedEvent;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.gerrit.server.data.AccountAttribute;
import com.google.gerrit.server.data.ChangeAttribute;
import com.google.gerrit.server.data.PatchAttribute;
import com.google.gerrit.server.data.PatchSetAttribute;
import com.google.gerrit.server.events.PatchSetEvent;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@Singleton
class PatchSetRealatedToOrcReviewData {
    /**
     * Repository URLs are formed by prefixing the project name with this address.
     */
    private final String sshAddress;
    private final AccountAttributeToOrcReviewer toReviewer;
    private final AdditionalChangeDataProvider changeDataProvider;
    private final ReviewersAndFilesInput.Factory rafFactory;
    private final MergeCommitsCache mergeCommitsCache;
    private final UniqueChangeIdProvider changeIdProvider;

    @Inject
    PatchSetRealatedToOrcReviewData(final @GerritSshAddress String sshAddress, 
            final AccountAttributeToOrcReviewer toReviewer, final AdditionalChangeDataProvider changeDataProvider,
            final ReviewersAndFilesInput.Factory rafFactory, final MergeCommitsCache mergeCommitsCache,
            final UniqueChangeIdProvider changeIdProvider) {
        this.sshAddress = sshAddress;
        this.toReviewer = toReviewer;
        this.changeDataProvider = changeDataProvider;
        this.rafFactory = rafFactory;
        this.mergeCommitsCache = mergeCommitsCache;
        this.changeIdProvider = changeIdProvider;
    }

    <T extends PatchSetRelatedEvent<?>> OrcReviewData apply(final T input, 
            final OrcReviewData.Status status, final String eventTime, final String createdBy) {
        final PatchSetEvent event = input.getEvent();
        final ChangeAttribute change = event.change.get();
        final String repoUrl = getRepoUrl(change);
        final PatchSetAttribute patchSet = event.patchSet.get();
        // Reviewers and files come from the same lookup, so both lists reflect one answer from the
        // provider.
        final ReviewersAndFilesInput.ReviewersAndFiles changeData = getReviewersAndFiles(event);
        final List<OrcReviewData.Reviewer> reviewers = addReviewers(
                patchSet.uploader, patchSet.author, changeData.reviewers);
        final List<OrcReviewData.File> files = addFiles(repoUrl, event, changeData.files);
        final OrcReviewData.Builder builder = new OrcReviewData.Builder();
        final OrcReviewData reviewData = builder.withEventTime(eventTime)
                .withStatus(status).withCreatedBy(createdBy)
                .withRemoteId(changeIdProvider.get(change))
                .withLink(change.url).withSummary(change.subject).withDscription(getDescription(event))
                .withFiles(files).withReviewers(reviewers).build();
        return reviewData;
    }

    /**
     * Builds "name <email>" when both are set, the bare value when only one is set, and "Unknown"
     * when neither is. For example, name "Ann" and email "a@x" first give "a@x", then " <a@x>",
     * then "Ann <a@x>".
     */
    static String formatUsernameAndEmail(final AccountAttribute account) {
        final StringBuilder userEmail = new StringBuilder();
        if (!Strings.isNullOrEmpty(account.email)) {
            userEmail.append(account.email);
        }
        if (!Strings.isNullOrEmpty(account.name)) {
            if (userEmail.length() > 0) {
                userEmail.insert(0, " <").append('>');
            }
            userEmail.insert(0, account.name);
        }
        if (userEmail.length() == 0) {
            return "Unknown";
        }
        return userEmail.toString();
    }
    
    private ReviewersAndFilesInput.ReviewersAndFiles getReviewersAndFiles(final PatchSetEvent event) {
        final ReviewersAndFilesInput input = rafFactory.create(event);
        final Optional<ReviewersAndFilesInput.ReviewersAndFiles> changeData = changeDataProvider.getData(input);
        // When the provider has no data, a freshly constructed ReviewersAndFiles is used, so apply
        // always receives an object to read lists from.
        return changeData.or(new ReviewersAndFilesInput.ReviewersAndFiles());
    }

    private List<OrcReviewData.File> addFiles(final String repoUrl, final PatchSetEvent event,
            final List<PatchAttribute> changeFiles) {
        final List<OrcReviewData.File> files = new ArrayList<OrcReviewData.File>();
        final String revision = event.patchSet.get().revision;
        // add pseudo commit
        files.add(new OrcReviewData.File(revision, "/GIT Commit", repoUrl));
        // add regular files
        if (!changeFiles.isEmpty()) {
            final ImmutableList<OrcReviewData.File> patchsetFiles = FluentIterable.from(changeFiles)
                    .transform(new PatchAttributeToOrcFile(repoUrl, revision)).toList();
            files.addAll(patchsetFiles);
        }
        // add merge commit facts
        final Optional<MergeCommitDescriptorProvider.MergeCommitDescriptor> mergeCommit = mergeCommitsCache.get(event);
        // Only merges found in the cache add entries. The merged file names come first, keyed by
        // this revision, followed by one entry per source commit.
        if (mergeCommit.isPresent()) {
            files.addAll(FluentIterable.from(mergeCommit.get().files)
                    .transform(new FilenameToOrcFile(repoUrl, revision)).toList());
            files.addAll(FluentIterable.from(mergeCommit.get().commits)
                    .transform(new MergeSourceCommitDescriptorToOrcFile(repoUrl)).toList());
        }
        return files;
    }

    private List<OrcReviewData.Reviewer> addReviewers(
            final AccountAttribute uploader, final AccountAttribute author, 
            final List<AccountAttribute> changeReviewers) {
        // The HashSet collapses uploader and author into one entry when their converted reviewers
        // are equal. Its iteration order is not defined.
        final Set<OrcReviewData.Reviewer> reviewers = new HashSet<OrcReviewData.Reviewer>();
        reviewers.add(toReviewer.apply(uploader));
        reviewers.add(toReviewer.apply(author));
        // Change reviewers come first, followed by the uploader and author. A person already among
        // the change reviewers is not removed from the appended part.
        return FluentIterable.from(changeReviewers).transform(toReviewer).append(reviewers).toList();
    }
    
    private String getDescription(final PatchSetEvent event) {
        // For example, a draft on refs/heads/main owned by Ann gives "Gerrit Draft Change
        // resulting out of a commit pushed to refs/heads/main owned by Ann", followed by the
        // message remainder.
        final StringBuilder description = new StringBuilder("Gerrit ")
                .append(event.patchSet.get().isDraft ? "Draft " : "")
                .append("Change resulting out of a commit pushed to ")
                .append(event.getRefName()).append(" owned by ")
                .append(formatUsernameAndEmail(event.change.get().owner))
                .append(getCommitMessageWithoutSubject(event.change.get()));
        return description.toString();
    }
    
    private String getCommitMessageWithoutSubject(final ChangeAttribute change) {
        // Cuts off the first subject-length characters. With subject "Fix" and message
        // "Fix\n\nBody", the result is ":\n\nBody". A null or empty message yields "" with no
        // colon.
        return Strings.isNullOrEmpty(change.commitMessage) ? "" 
                : ":" + change.commitMessage.substring(change.subject.length());
    }

    private String getRepoUrl(final ChangeAttribute change) {
        // With address "A" and project "p", the result is "A/p".
        return String.format("%s/%s", sshAddress, change.project);
    }
}
