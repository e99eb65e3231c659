/*
 * Bundles a list of this package's File entries with insertion and deletion totals, a count of
 * files not included and a conflicted flag, for JSON or XML output.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Files {

    private List<File> files;
    /**
     * insertions, deletions and conflicted are boxed so they are left out of JSON until set, while
     * notIncludedCount is an int and always appears, as 0 when unset.
     */
    private Integer insertions;
    private Integer deletions;
    private int notIncludedCount;
    private Boolean conflicted;

    public List<File> getFiles() {
        return files;
    }

    public void setFiles(List<File> files) {
        this.files = files;
    }

    public Integer getInsertions() {
        return insertions;
    }

    /**
     * Takes an int that is autoboxed, so once set the total cannot be cleared back to null through
     * this setter.
     */
    public void setInsertions(int insertions) {
        this.insertions = insertions;
    }

    public Integer getDeletions() {
        return deletions;
    }

    public void setDeletions(int deletions) {
        this.deletions = deletions;
    }

    public int getNotIncludedCount() {
        return notIncludedCount;
    }

    public void setNotIncludedCount(int notIncludedCount) {
        this.notIncludedCount = notIncludedCount;
    }

    public Boolean getConflicted() {
        return conflicted;
    }

    public void setConflicted(Boolean conflicted) {
        this.conflicted = conflicted;
    }
}
