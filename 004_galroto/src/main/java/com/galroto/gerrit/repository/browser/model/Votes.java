/*
 * Groups a list of Vote entries with a list of VoteSummary totals; either list may be null and is
 * then left out of the JSON. The totals are typed as ArrayList, so that setter takes only an
 * ArrayList.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Votes {

    private List<Vote> votes;
    private ArrayList<VoteSummary> voteTotals;

    public List<Vote> getVotes() {
        return votes;
    }

    public void setVotes(List<Vote> votes) {
        this.votes = votes;
    }

    public ArrayList<VoteSummary> getVoteTotals() {
        return voteTotals;
    }

    public void setVoteTotals(ArrayList<VoteSummary> voteTotals) {
        this.voteTotals = voteTotals;
    }
}
