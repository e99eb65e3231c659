/*
 * Wraps a list of Version items with a type string set to collection, for JAXB and Jackson; JSON
 * reading skips unknown properties.
 */
package com.galroto.gerrit.connector;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder = { "items", "_type" })
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Versions {

    public static final String TYPE = "collection";

    // Stays null until setItems is called, and a null list is left out of the JSON.
    private List<Version> items;
    private String _type;

    public Versions() {
        super();
        // Fills _type at construction, so it is written out unless set_type later sets it to null.
        this.set_type(TYPE);
    }

    public List<Version> getItems() {
        return items;
    }

    public void setItems(List<Version> items) {
        this.items = items;
    }

    public String get_type() {
        return _type;
    }

    public void set_type(String type) {
        this._type = type;
    }

}
