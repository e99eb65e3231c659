/*
 * Lists API versions as a collection resource marked "collection", with a paged flag and links
 * created on demand. items stays null, and out of JSON, until set.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = { "_type", "paged", "items", "_links" })
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Versions {

    public static final String TYPE = "collection";

    private String _type;
    // Defaults to false. As a primitive it is always written.
    private boolean paged = false;
    private List<Version> items;
    private Links _links;

    public Versions() {
        this.set_type(TYPE);
    }

    public String get_type() {
        return _type;
    }

    public void set_type(String _type) {
        this._type = _type;
    }

    public boolean isPaged() {
        return paged;
    }

    public void setPaged(boolean paged) {
        this.paged = paged;
    }

    public List<Version> getItems() {
        return items;
    }

    public void setItems(List<Version> items) {
        this.items = items;
    }

    // Creating links on first read lets callers add links directly, and it makes serialized output
    // always include _links.
    public Links get_links() {
        if (_links == null) {
            _links = new Links();
        }
        return _links;
    }

    public void set_links(Links links) {
        this._links = links;
    }

}
