/*
 * Wraps a Gerrit submit type for serialization as its enum constant name plus the fixed marker
 * "submit_type", and hands every instance the same shared list of available types from
 * SubmitTypeHelper.
 */
package com.galroto.gerrit.repository.browser.model;

import com.galroto.gerrit.repository.browser.rest.SubmitTypeHelper;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SubmitType {

    public final String name;
    public final String _type;

    public SubmitType(final com.google.gerrit.extensions.client.SubmitType submitType) {
        this.name = submitType.name();
        this._type = "submit_type";
    }

    public List<String> getAvailableTypes() {
        return SubmitTypeHelper.AVAILABLE_TYPES;
    }
}
