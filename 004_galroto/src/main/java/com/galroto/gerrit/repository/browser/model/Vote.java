/*
 * Adds the person who voted to the category and value inherited from VotePostEntity. This type's
 * propOrder lists only voter, because JAXB orders the inherited pair in the parent type.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = { "voter" })
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Vote
extends VotePostEntity
{
    private Person voter;

    public Person getVoter() {
        return voter;
    }

    public void setVoter(Person voter) {
        this.voter = voter;
    }

}
