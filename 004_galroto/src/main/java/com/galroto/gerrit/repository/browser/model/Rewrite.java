/*
 * Describes one rewrite entry: a type word, a ref name, a date kept as already formatted text, and
 * the old and new commits. Constants supply the type words "rewrite", "delete" and "unknown" and
 * two ref prefixes. Nothing in the class ties the constants to the fields, so callers pick which
 * to store, and unset fields are left out of JSON.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = {"type", "reference", "date", "oldCommit", "newCommit"})
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Rewrite {
    
    private String type;
    private String reference;
    private String date;
    private Commit oldCommit;
    private Commit newCommit;
    
    public static final String TYPE_REWRITE = "rewrite";
    public static final String TYPE_DELETE = "delete";
    public static final String TYPE_UNKNOWN = "unknown";
    // Both prefixes end in a slash, so appending a name gives a full ref, e.g. REFS_DELETE +
    // "main" is "refs/delete/main".
    public static final String REFS_REWRITE = "refs/rewrite/";
    public static final String REFS_DELETE= "refs/delete/";

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public Commit getOldCommit() {
        return oldCommit;
    }

    public void setOldCommit(Commit oldCommit) {
        this.oldCommit = oldCommit;
    }

    public Commit getNewCommit() {
        return newCommit;
    }

    public void setNewCommit(Commit newCommit) {
        this.newCommit = newCommit;
    }
}
