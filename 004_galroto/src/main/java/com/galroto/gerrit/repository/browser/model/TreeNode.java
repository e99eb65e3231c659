/*
 * Holds one node's path, mode, type, size and sha, all kept as strings, plus a Links object. The
 * links getter creates an empty Links on first read, so callers can add links without a null
 * check.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TreeNode {

    private String path;
    private String mode;
    private String type;
    private String size;
    private String sha;
    private Links _links;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getSha() {
        return sha;
    }

    public void setSha(String sha) {
        this.sha = sha;
    }

    /**
     * Jackson serializes through this getter, so the output always carries _links, empty when
     * nothing was set, despite NON_NULL; a set_links(null) is undone by the next read.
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
