/*
 * Identifies a Git object by sha and type string, with a links object, for JSON or XML output.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonInclude(JsonInclude.Include.NON_NULL)
public class GitObject {

    private String sha;
    /**
     * Unlike Blob and Change, nothing sets a default type here; it stays null until setType.
     */
    private String type;
    private Links _links;

    public String getSha() {
        return sha;
    }

    public void setSha(String sha) {
        this.sha = sha;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Creates an empty Links on first call, so the getter never returns null and _links is always
     * serialized.
     */
    public Links get_links() {
        if (_links == null) {
            _links = new Links();
        }
        return _links;
    }

    public void set_links(Links _links) {
        this._links = _links;
    }
}
