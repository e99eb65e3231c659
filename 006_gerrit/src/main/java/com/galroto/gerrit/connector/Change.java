package com.galroto.gerrit.connector;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A change as the repository browser's /git/api/2/changes lists it; only the fields the
 * connector reads are kept.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Change {

    private String changeId;
    private int number;
    private String project;
    private String subject;
    private String status;
    private String updated;

    public String getChangeId() {
        return changeId;
    }

    public int getNumber() {
        return number;
    }

    public String getProject() {
        return project;
    }

    public String getSubject() {
        return subject;
    }

    public String getStatus() {
        return status;
    }

    public String getUpdated() {
        return updated;
    }
}
