/*
 * Carries a list of Person entries for JAXB and Jackson output, tagged with a type string that the
 * constructor sets to collection.
 */
package com.galroto.gerrit.connector;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Null fields, such as a list that was never set, are left out of the JSON.
 */
@XmlRootElement
@XmlType(propOrder = { "suggestedUsers", "_type" })
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SuggestedUsers {

    public static final String TYPE = "collection";
    private List<Person> suggestedUsers;
    private String _type;

    public SuggestedUsers() {
        super();
        // Each new instance starts tagged as a collection; a later set_type call can overwrite it.
        this.set_type(TYPE);
    }

    public List<Person> getSuggestedUsers() {
        return suggestedUsers;
    }

    public void setSuggestedUsers(List<Person> suggestedUsers) {
        this.suggestedUsers = suggestedUsers;
    }

    public String get_type() {
        return _type;
    }

    public void set_type(String type) {
        this._type = type;
    }
}
