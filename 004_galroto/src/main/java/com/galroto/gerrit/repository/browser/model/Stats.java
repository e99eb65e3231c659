/*
 * Counts additions and deletions as longs behind plain accessors; both start at zero and, being
 * primitives, always appear in the JSON despite the NON_NULL rule.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Stats {

    private long additions;
    private long deletions;

    public long getAdditions() {
        return additions;
    }

    public void setAdditions(long additions) {
        this.additions = additions;
    }

    public long getDeletions() {
        return deletions;
    }

    public void setDeletions(long deletions) {
        this.deletions = deletions;
    }
}
