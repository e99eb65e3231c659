/*
 * Holds one review event for orc as immutable public fields, filled in through the nested Builder.
 * Status, File and Reviewer are small value holders for the parts of the event. getDataDescription
 * gives the short text that the sending task uses as its name. Reviewers compare and hash by
 * username only, so two entries with different links but the same username count as equal.
 */
package com.galroto.gerrit.transports.orc;

import com.google.common.base.MoreObjects;

import java.util.List;
import java.util.Objects;

/**
 * Every field is final and set once, but the two lists are stored as passed in, so later changes
 * to a caller's list show through here.
 */
public class OrcReviewData implements OrcData {

    public final String remoteId;
    public final Status status;
    public final String eventTime;
    public final String createdBy;
    public final String link;
    public final String summary;
    public final String description;
    public final List<File> files;
    public final List<Reviewer> reviewers;

    /**
     * Pairs a fixed category from StatusType with a free-form name string.
     */
    public static class Status {
        public final StatusType type;
        public final String name;

        public static enum StatusType {
            open, submitted, rejected, discarded, other
        }

        public Status(StatusType type, String name) {
            this.type = type;
            this.name = name;
        }
    }

    public static class File {
        public final String revision;
        public final String file;
        public final String repositoryUrl;

        public File(String revision, String file, String repositoryUrl) {
            this.revision = revision;
            this.file = file;
            this.repositoryUrl = repositoryUrl;
        }
    }

    /**
     * Identity is the username alone; the link takes no part in equals or hashCode.
     */
    public static class Reviewer {
        public final String username;
        public final String link;

        public Reviewer(String username, String link) {
            this.username = username;
            this.link = link;
        }

        @Override
        public int hashCode() {
            // The username must be non-null to hash, because this dereferences it. equals, by
            // contrast, accepts a null username through Objects.equals.
            return username.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            // Any non-Reviewer argument, including null, gives false, because instanceof is false
            // for null.
            if (obj instanceof Reviewer) {
                return Objects.equals(this.username, ((Reviewer) obj).username);
            }
            return false;
        }
    }

    /**
     * Does no validation, so any field whose setter is not called reaches the built object as
     * null.
     */
    public static class Builder {
        private String remoteId;
        private Status status;
        private String eventTime;
        private String createdBy;
        private String link;
        private String summary;
        private String description;
        private List<File> files;
        private List<Reviewer> reviewers;

        public Builder withRemoteId(String remoteId) {
            this.remoteId = remoteId;
            return this;
        }

        public Builder withStatus(Status status) {
            this.status = status;
            return this;
        }

        public Builder withEventTime(String eventTime) {
            this.eventTime = eventTime;
            return this;
        }

        public Builder withCreatedBy(String createdBy) {
            this.createdBy = createdBy;
            return this;
        }

        public Builder withLink(String link) {
            this.link = link;
            return this;
        }

        public Builder withSummary(String summary) {
            this.summary = summary;
            return this;
        }

        /**
         * Sets the description field despite the spelling of the method name; callers must use
         * this exact name.
         */
        public Builder withDscription(String description) {
            this.description = description;
            return this;
        }

        public Builder withFiles(List<File> files) {
            this.files = files;
            return this;
        }

        public Builder withReviewers(List<Reviewer> reviewers) {
            this.reviewers = reviewers;
            return this;
        }

        /**
         * Each call creates a new instance from the current builder values, so one builder can
         * produce several objects.
         */
        public OrcReviewData build() {
            return new OrcReviewData(remoteId, status, eventTime, createdBy, link, summary, description, files,
                    reviewers);
        }
    }

    private OrcReviewData(String remoteId, Status status, String eventTime, String createdBy, String link,
            String summary, String description, List<File> files, List<Reviewer> reviewers) {
        this.remoteId = remoteId;
        this.status = status;
        this.eventTime = eventTime;
        this.createdBy = createdBy;
        this.link = link;
        this.summary = summary;
        this.description = description;
        this.files = files;
        this.reviewers = reviewers;
    }

    @Override
    public String toString() {
        // Only remoteId, status and eventTime are printed; the other fields, including the lists,
        // are left out of log output.
        return MoreObjects.toStringHelper(this).add("remoteId", remoteId).add("status", status)
                .add("eventTime", eventTime).toString();
    }

    @Override
    public String getDataDescription() {
        // status must be non-null here, or this throws NullPointerException. With remoteId "r1",
        // type open, name "New" and eventTime "t", the result is "reviewEvent(r1, open, New, t)".
        return String.format("reviewEvent(%s, %s, %s, %s)", remoteId, status.type, status.name, eventTime);
    }
}
