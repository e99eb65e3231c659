/*
 * Holds a message and a list of VotePostEntity votes, each behind a getter and setter; Jackson
 * leaves out whichever is null, so the JSON may carry only one of the two.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonInclude(JsonInclude.Include.NON_NULL)
public class VotesPostEntity {

    private String message;
    private List<VotePostEntity> votes;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<VotePostEntity> getVotes() {
        return votes;
    }

    public void setVotes(List<VotePostEntity> votes) {
        this.votes = votes;
    }
}
