package com.galroto.gerrit.connector;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * The collection the repository browser's /git/api/2/changes answers with.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Changes {

    private List<Change> changes;

    public List<Change> getChanges() {
        return changes;
    }
}
