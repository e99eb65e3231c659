/*
 * Holds up to six commit ids as plain strings: the heads of a target branch and a source branch, a
 * change set, the change set's target and source branch values, and a common ancestor. Every field
 * starts null and Jackson leaves out any that stays null, so callers set only the ids they know.
 */
package com.galroto.gerrit.repository.browser.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import javax.xml.bind.annotation.XmlType;

/**
 * This list fixes the order of the six elements in XML output and has to stay in step with the
 * getter and setter pairs below.
 */
@XmlType(propOrder = { "targetBranchHead", "sourceBranchHead", "changeSet", "changeSetTargetBranch", "changeSetSourceBranch", "commonAncestor" })
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Shas {

    private String targetBranchHead;
    private String sourceBranchHead;
    private String changeSet;
    private String changeSetTargetBranch;
    private String changeSetSourceBranch;
    private String commonAncestor;

    public String getTargetBranchHead() {
        return targetBranchHead;
    }

    public void setTargetBranchHead(String targetBranchHead) {
        this.targetBranchHead = targetBranchHead;
    }

    public String getSourceBranchHead() {
        return sourceBranchHead;
    }

    public void setSourceBranchHead(String sourceBranchHead) {
        this.sourceBranchHead = sourceBranchHead;
    }

    public String getChangeSet() {
        return changeSet;
    }

    public void setChangeSet(String changeSet) {
        this.changeSet = changeSet;
    }

    public String getChangeSetTargetBranch() {
        return changeSetTargetBranch;
    }

    public void setChangeSetTargetBranch(String changeSetTargetBranch) {
        this.changeSetTargetBranch = changeSetTargetBranch;
    }

    public String getChangeSetSourceBranch() {
        return changeSetSourceBranch;
    }

    public void setChangeSetSourceBranch(String changeSetSourceBranch) {
        this.changeSetSourceBranch = changeSetSourceBranch;
    }

    public String getCommonAncestor() {
        return commonAncestor;
    }

    public void setCommonAncestor(String commonAncestor) {
        this.commonAncestor = commonAncestor;
    }

}
