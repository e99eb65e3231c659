/*
 * Immutable project configuration made of labels keyed by name, a SubmitType and a ProjectAccess.
 * It can only be built through the nested Builder because the constructor is private. Its fields
 * are public final and are read directly, and _type is always "project".
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ProjectConfig {
    
    /**
     * Each with-method stores its argument and returns the same builder for chaining. Anything not
     * set stays null and is left out of JSON. build can be called more than once, and each call
     * makes a new ProjectConfig from the builder's current values.
     */
    public static class Builder {
        private Map<String,Label> labels;
        private SubmitType submitType;
        private ProjectAccess access;
        
        public ProjectConfig build() {
            return new ProjectConfig(labels, submitType, access);
        }

        public Builder withLabels(Map<String,Label> newLabels) {
            this.labels = newLabels;
            return this;
        }

        public Builder withSubmitType(SubmitType t) {
            this.submitType = t;
            return this;
        }
        
        public Builder withProjectAccess(ProjectAccess a) {
            this.access = a;
            return this;
        }
    }
    
    public final Map<String,Label> labels;
    public final SubmitType submitType;
    public final ProjectAccess access;
    public final String _type; 
    
    private ProjectConfig(Map<String,Label> labels, SubmitType submitType, ProjectAccess access) {
        this.labels = labels;
        this.submitType = submitType;
        this.access = access;
        this._type = "project";
    }
}
