/*
 * Describes one API version by number and a deprecated flag. The marker "version" is set at
 * construction.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = { "_type", "versionNumber", "deprecated" })
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Version {

    public static final String TYPE = "version";

    private String _type;
    // versionNumber and deprecated are primitives, so they default to 0 and false. Since NON_NULL
    // skips only nulls, they are always written, even when a caller never sets them.
    private int versionNumber;
    private boolean deprecated;

    public Version() {
        this.set_type(TYPE);
    }

    public String get_type() {
        return _type;
    }

    public void set_type(String _type) {
        this._type = _type;
    }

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
