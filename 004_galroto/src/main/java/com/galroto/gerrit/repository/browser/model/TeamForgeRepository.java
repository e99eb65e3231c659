/*
 * Holds a repository's id, title and path strings with plain getters and setters, matching
 * TeamForgeProject field for field. Fields that are null are dropped from the JSON.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TeamForgeRepository {

    private String id;
    private String title;
    private String path;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
