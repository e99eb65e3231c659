/*
 * Carries an account's id, username, name, email and a date, all as strings, through plain getters
 * and setters; Jackson leaves out whichever of them is null.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Person {

    /**
     * ChangeUtilities.TO_PERSON fills this from the numeric account id through String.valueOf, and
     * leaves it null when that id is null.
     */
    private String id;
    private String username;
    private String name;
    private String email;
    /**
     * TO_PERSON never sets the date, so people it builds carry no date in their JSON.
     */
    private String date;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
