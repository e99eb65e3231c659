/*
 * Wraps a list of tags as a collection resource, marked "collection" at construction. The list is
 * stored as given, and until it is set it stays null and is left out of JSON.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = { "tags", "_type" })
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Tags {

    public static final String TYPE = "collection";

    private List<Tag> tags;
    private String _type;

    public Tags() {
        this.set_type(TYPE);
    }

    public List<Tag> getTags() {
        return tags;
    }

    public void setTags(List<Tag> tags) {
        this.tags = tags;
    }

    public String get_type() {
        return _type;
    }

    public void set_type(String _type) {
        this._type = _type;
    }
}
