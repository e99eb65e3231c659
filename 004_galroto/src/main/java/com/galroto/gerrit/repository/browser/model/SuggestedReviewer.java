/*
 * Carries one reviewer suggestion as ChangeUtilities.TO_SUGGESTED_REVIEWER fills it: the account
 * converted to a Person, the group's id and name only when a group is given, and the count.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SuggestedReviewer {

    private Person account;
    private String groupId;
    private String groupName;
    /**
     * A primitive int, so it defaults to zero and is always written to the JSON.
     */
    private int count;

    public Person getAccount() {
        return account;
    }

    public void setAccount(Person account) {
        this.account = account;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
