/*
 * Carries two commit counts, ahead and behind, for comparing a branch with another, serialized as
 * JSON or XML; both read 0 until set and, as ints, are never omitted.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BranchDivergence implements Serializable {

    private int ahead;
    private int behind;

    public int getAhead() {
        return ahead;
    }

    public void setAhead(int ahead) {
        this.ahead = ahead;
    }

    public int getBehind() {
        return behind;
    }

    public void setBehind(int behind) {
        this.behind = behind;
    }

    private static final long serialVersionUID = 1L;
}
