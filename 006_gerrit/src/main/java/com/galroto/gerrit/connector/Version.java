/*
 * Holds one version number and its deprecated flag as an item for JSON and XML; unknown JSON
 * properties are skipped when reading.
 */
package com.galroto.gerrit.connector;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = { "versionNumber", "deprecated" })
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Version {

    // These primitive fields default to 0 and false and can never be null, so NON_NULL never drops
    // them from the JSON.
    private int versionNumber;
    private boolean deprecated;

    public int getVersionNumber() {
        return versionNumber;
    }

    public void setVersionNumber(int versionNumber) {
        this.versionNumber = versionNumber;
    }

    public boolean isDeprecated() {
        return deprecated;
    }

    public void setDeprecated(boolean deprecated) {
        this.deprecated = deprecated;
    }

}
