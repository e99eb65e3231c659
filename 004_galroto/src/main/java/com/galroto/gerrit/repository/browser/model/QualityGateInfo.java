/*
 * Describes one quality gate for the REST API. QualityGateXmlHelper reads the name and description
 * from the root element's attributes, and getQualityGateInfo also stores the gate's XML text,
 * which stays null when only DOC_TO_QUALITY_GATE fills it.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonInclude(JsonInclude.Include.NON_NULL)
public class QualityGateInfo {

    private String name;
    private String description;
    private String xml;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getXml() {
        return xml;
    }

    public void setXml(String xml) {
        this.xml = xml;
    }
}
